// Stand-in for Couchbase Lite: one column of a query result, optionally aliased.
package com.couchbase.lite;

public final class SelectResult {
    final Expression expression;
    String alias;

    private SelectResult(Expression expression) { this.expression = expression; }

    public static SelectResult expression(Expression expression) { return new SelectResult(expression); }

    public SelectResult as(String alias) {
        this.alias = alias;
        return this;
    }
}
