// Stand-in for Couchbase Lite: document metadata usable in queries.
package com.couchbase.lite;

public final class Meta {
    public static final Expression id = new Expression(c -> c.id, "id");

    private Meta() { }
}
