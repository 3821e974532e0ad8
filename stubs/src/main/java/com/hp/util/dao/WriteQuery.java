// Stand-in for the SDN controller SDK's WriteQuery: one method, which the data store calls.
package com.hp.util.dao;

/** A query that changes the data store and gives the row written, of type T. */
public interface WriteQuery<T> {

    T execute();
}
