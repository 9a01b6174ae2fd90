// Stand-in for Couchbase Lite: ANY ... IN ... SATISFIES over arrays, with named variables.
package com.couchbase.lite;

import java.util.List;

public final class ArrayExpression {
    private ArrayExpression() { }

    public static Expression variable(String name) { return Expression.variable(name); }

    public static In any(Expression variable) { return new In(variable.variable); }

    public static final class In {
        private final String name;

        In(String name) { this.name = name; }

        public Satisfies in(Expression array) { return new Satisfies(name, array); }
    }

    public static final class Satisfies {
        private final String name;
        private final Expression array;

        Satisfies(String name, Expression array) {
            this.name = name;
            this.array = array;
        }

        public Expression satisfies(Expression condition) {
            return new Expression(c -> {
                Object a = array.eval(c);
                if (!(a instanceof List)) return Expression.unknown(a);
                for (Object item : (List<?>) a) {
                    if (Expression.truthy(condition.eval(c.with(name, item)))) return true;
                }
                return false;
            }, null);
        }
    }
}
