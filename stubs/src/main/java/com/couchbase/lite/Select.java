// Stand-in for Couchbase Lite: a query after its SELECT clause.
package com.couchbase.lite;

public final class Select extends BuilderQuery {
    Select(SelectResult[] results) { super(results); }
}
