// Stand-in for Couchbase Lite: entry point of the query builder.
package com.couchbase.lite;

public final class QueryBuilder {
    private QueryBuilder() { }

    public static Select select(SelectResult... results) { return new Select(results); }
}
