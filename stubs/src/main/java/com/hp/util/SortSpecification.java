// Stand-in for the SDN controller SDK's SortSpecification: a type only, as its callers use it.
package com.hp.util;

/** How to sort query results, by keys of type T. */
public class SortSpecification<T> {
}
