// Stand-in for Couchbase Lite: query functions.
package com.couchbase.lite;

import java.util.Locale;

public final class Function {
    private Function() { }

    public static Expression lower(Expression e) {
        return new Expression(c -> {
            Object v = e.eval(c);
            return v instanceof String ? ((String) v).toLowerCase(Locale.ROOT) : Expression.unknown(v);
        }, null);
    }

    public static Expression count(Expression e) {
        // Evaluated on its own this gives null, unlike Couchbase Lite's count, which yields a row
        // count.
        Expression x = new Expression(c -> null, null);
        x.countOf = e;
        return x;
    }
}
