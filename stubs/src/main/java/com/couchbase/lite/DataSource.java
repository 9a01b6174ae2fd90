// Stand-in for Couchbase Lite: the collection a query reads.
package com.couchbase.lite;

public final class DataSource {
    final Collection collection;

    private DataSource(Collection collection) { this.collection = collection; }

    public static DataSource collection(Collection collection) { return new DataSource(collection); }
}
