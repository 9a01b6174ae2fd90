// Stand-in for Couchbase Lite: query expressions, evaluated in memory against the stored documents.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Only part of Couchbase Lite's Expression API is present in this stub. Methods the library
 * offers, such as add, subtract, multiply, like, between, is, isNot and collate, are absent here.
 * In the library, variables are built through ArrayExpression.variable, but here variable is
 * package-private on Expression.
 */
public class Expression {
    static final Object MISSING = new Object();

    interface Eval { Object eval(Ctx c); }

    static final class Ctx {
        final String id;
        final Map<String, Object> doc;
        final Map<String, Object> vars;

        Ctx(String id, Map<String, Object> doc, Map<String, Object> vars) {
            this.id = id;
            this.doc = doc;
            this.vars = vars;
        }

        Ctx with(String name, Object value) {
            Map<String, Object> v = new HashMap<>(vars);
            v.put(name, value);
            return new Ctx(id, doc, v);
        }
    }

    private final Eval f;
    final String name;
    String variable;
    Expression countOf;

    Expression(Eval f, String name) {
        this.f = f;
        this.name = name;
    }

    Object eval(Ctx c) { return f.eval(c); }

    public static Expression property(String path) {
        List<Object> p = parsePath(path);
        String last = null;
        for (Object s : p) if (s instanceof String) last = (String) s;
        return new Expression(c -> walk(c.doc, p, 0), last);
    }

    static Expression variable(String path) {
        List<Object> p = parsePath(path);
        String var = (String) p.get(0);
        Expression e = new Expression(c -> c.vars.containsKey(var) ? walk(c.vars.get(var), p, 1) : MISSING, null);
        e.variable = var;
        return e;
    }

    public static Expression string(String value) { return constant(value); }

    public static Expression intValue(int value) { return constant(value); }

    public static Expression longValue(long value) { return constant(value); }

    public static Expression doubleValue(double value) { return constant(value); }

    public static Expression booleanValue(boolean value) { return constant(value); }

    private static Expression constant(Object value) { return new Expression(c -> value, null); }

    public static Expression not(Expression e) {
        return new Expression(c -> {
            Object v = e.eval(c);
            return valued(v) ? !truthy(v) : v;
        }, null);
    }

    public static Expression negated(Expression e) { return not(e); }

    public Expression equalTo(Expression o) { return compareWith(o, 0); }

    public Expression notEqualTo(Expression o) { return compareWith(o, 1); }

    public Expression lessThan(Expression o) { return compareWith(o, 2); }

    public Expression lessThanOrEqualTo(Expression o) { return compareWith(o, 3); }

    public Expression greaterThan(Expression o) { return compareWith(o, 4); }

    public Expression greaterThanOrEqualTo(Expression o) { return compareWith(o, 5); }

    private Expression compareWith(Expression o, int op) {
        return new Expression(c -> {
            Object a = eval(c), b = o.eval(c);
            if (!valued(a) || !valued(b)) return a == MISSING || b == MISSING ? MISSING : null;
            int r = compare(a, b);
            switch (op) {
                case 0: return r == 0;
                case 1: return r != 0;
                case 2: return r < 0;
                case 3: return r <= 0;
                case 4: return r > 0;
                default: return r >= 0;
            }
        }, null);
    }

    public Expression and(Expression o) {
        return new Expression(c -> {
            Object a = eval(c);
            if (valued(a) && !truthy(a)) return false;
            Object b = o.eval(c);
            if (valued(b) && !truthy(b)) return false;
            return !valued(a) ? a : !valued(b) ? b : true;
        }, null);
    }

    public Expression or(Expression o) {
        return new Expression(c -> {
            Object a = eval(c);
            if (truthy(a)) return true;
            Object b = o.eval(c);
            if (truthy(b)) return true;
            return !valued(a) ? a : !valued(b) ? b : false;
        }, null);
    }

    public Expression in(Expression... values) {
        return new Expression(c -> {
            Object a = eval(c);
            if (!valued(a)) return a;
            for (Expression v : values) if (compare(a, v.eval(c)) == 0) return true;
            return false;
        }, null);
    }

    public Expression isValued() { return new Expression(c -> valued(eval(c)), null); }

    public Expression isNotValued() { return new Expression(c -> !valued(eval(c)), null); }

    public Expression regex(Expression pattern) {
        Map<String, Pattern> cache = Collections.synchronizedMap(new HashMap<>());
        return new Expression(c -> {
            Object a = eval(c), p = pattern.eval(c);
            if (!(a instanceof String) || !(p instanceof String)) return valued(a) ? null : a;
            return cache.computeIfAbsent((String) p, Pattern::compile).matcher((String) a).find();
        }, null);
    }

    static boolean valued(Object v) { return v != null && v != MISSING; }

    static Object unknown(Object v) { return v == MISSING ? MISSING : null; }

    static boolean truthy(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v instanceof String) return !((String) v).isEmpty();
        return valued(v);
    }

    static List<Object> parsePath(String path) {
        List<Object> out = new ArrayList<>();
        for (String part : path.split("\\.")) {
            int b = part.indexOf('[');
            String head = b < 0 ? part : part.substring(0, b);
            if (!head.isEmpty()) out.add(head);
            while (b >= 0) {
                int e = part.indexOf(']', b);
                out.add(Integer.parseInt(part.substring(b + 1, e).trim()));
                b = part.indexOf('[', e);
            }
        }
        return out;
    }

    static Object walk(Object value, List<Object> path, int from) {
        for (int i = from; i < path.size(); i++) {
            Object seg = path.get(i);
            if (seg instanceof String) {
                if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(seg)) return MISSING;
                value = ((Map<?, ?>) value).get(seg);
            } else {
                if (!(value instanceof List)) return MISSING;
                List<?> list = (List<?>) value;
                int idx = (Integer) seg;
                if (idx < 0) idx += list.size();
                if (idx < 0 || idx >= list.size()) return MISSING;
                value = list.get(idx);
            }
        }
        return value;
    }

    private static int rank(Object v) {
        if (v == MISSING) return 0;
        if (v == null) return 1;
        if (v instanceof Boolean) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return v instanceof Map ? 6 : 7;
    }

    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 2: return Boolean.compare((Boolean) a, (Boolean) b);
            case 3:
                Number x = (Number) a, y = (Number) b;
                if (integral(x) && integral(y)) return Long.compare(x.longValue(), y.longValue());
                return Double.compare(x.doubleValue(), y.doubleValue());
            case 4: return ((String) a).compareTo((String) b);
            case 5:
                List<?> la = (List<?>) a, lb = (List<?>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int r = compare(la.get(i), lb.get(i));
                    if (r != 0) return r;
                }
                return Integer.compare(la.size(), lb.size());
            case 6:
                int r = Integer.compare(((Map<?, ?>) a).size(), ((Map<?, ?>) b).size());
                return a.equals(b) ? 0 : r != 0 ? r : a.toString().compareTo(b.toString());
            default: return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
        }
    }

    private static boolean integral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }
}
