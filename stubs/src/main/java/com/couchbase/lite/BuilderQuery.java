// Stand-in for Couchbase Lite: SELECT ... FROM ... WHERE ... ORDER BY ... LIMIT, run over the collection's documents.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BuilderQuery implements Query {
    private final SelectResult[] select;
    private Collection from;
    private Expression where;
    private Ordering[] orderings = new Ordering[0];
    private Expression limit, offset;

    BuilderQuery(SelectResult[] select) { this.select = select; }

    public BuilderQuery from(DataSource dataSource) {
        from = dataSource.collection;
        return this;
    }

    public BuilderQuery where(Expression expression) {
        where = expression;
        return this;
    }

    public BuilderQuery orderBy(Ordering... orderings) {
        this.orderings = orderings;
        return this;
    }

    public BuilderQuery limit(Expression limit, Expression offset) {
        this.limit = limit;
        this.offset = offset;
        return this;
    }

    @Override
    public ResultSet execute() throws CouchbaseLiteException {
        if (from == null) throw new CouchbaseLiteException("query has no data source");
        Map<String, Object> noVars = Collections.emptyMap();
        List<Expression.Ctx> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : from.snapshot().entrySet()) {
            Expression.Ctx c = new Expression.Ctx(e.getKey(), e.getValue(), noVars);
            if (where == null || Expression.truthy(where.eval(c))) rows.add(c);
        }
        if (orderings.length > 0) {
            rows.sort((a, b) -> {
                for (Ordering o : orderings) {
                    int r = Expression.compare(o.expression.eval(a), o.expression.eval(b));
                    if (r != 0) return o.descending ? -r : r;
                }
                return 0;
            });
        }
        List<Result> out = new ArrayList<>();
        boolean aggregate = false;
        for (SelectResult s : select) aggregate |= s.expression.countOf != null;
        // Any count column yields one row over all matches, ignoring limit and offset, whereas in
        // Couchbase Lite LIMIT 0 or a positive OFFSET leaves no row.
        if (aggregate) {
            out.add(row(rows.isEmpty() ? null : rows.get(0), rows));
        } else {
            Expression.Ctx none = new Expression.Ctx(null, Collections.emptyMap(), noVars);
            long skip = offset == null ? 0 : Math.max(0, Dictionary.number(offset.eval(none)).longValue());
            long max = limit == null ? Long.MAX_VALUE : Math.max(0, Dictionary.number(limit.eval(none)).longValue());
            for (int i = (int) Math.min(skip, rows.size()); i < rows.size() && out.size() < max; i++) out.add(row(rows.get(i), null));
        }
        return new ResultSet(out);
    }

    private Result row(Expression.Ctx c, List<Expression.Ctx> group) {
        Map<String, Object> byName = new LinkedHashMap<>();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < select.length; i++) {
            Expression e = select[i].expression;
            Object v;
            if (e.countOf != null) {
                int n = 0;
                for (Expression.Ctx g : group) if (Expression.valued(e.countOf.eval(g))) n++;
                v = n;
            } else {
                v = c == null ? Expression.MISSING : e.eval(c);
            }
            String name = select[i].alias != null ? select[i].alias : e.name != null ? e.name : "$" + (i + 1);
            if (v != Expression.MISSING) byName.put(name, v);
            values.add(v == Expression.MISSING ? null : v);
        }
        return new Result(byName, values);
    }
}
