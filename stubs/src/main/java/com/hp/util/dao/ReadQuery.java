// Stand-in for the SDN controller SDK's ReadQuery: one method, which the data store calls.
package com.hp.util.dao;

/** A query that reads the data store and gives a result of type T. */
public interface ReadQuery<T> {

    T execute();
}
