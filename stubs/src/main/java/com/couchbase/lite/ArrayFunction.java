// Stand-in for Couchbase Lite: array functions.
package com.couchbase.lite;

import java.util.List;

public final class ArrayFunction {
    private ArrayFunction() { }

    public static Expression contains(Expression array, Expression value) {
        return new Expression(c -> {
            Object a = array.eval(c);
            if (!(a instanceof List)) return Expression.unknown(a);
            Object v = value.eval(c);
            if (!Expression.valued(v)) return Expression.unknown(v);
            for (Object item : (List<?>) a) if (Expression.compare(item, v) == 0) return true;
            return false;
        }, null);
    }
}
