// Stand-in for Couchbase Lite: one query row, read by column alias or index.
package com.couchbase.lite;

import java.util.List;
import java.util.Map;

public final class Result extends Dictionary {
    private final List<Object> values;

    Result(Map<String, Object> byName, List<Object> values) {
        super(byName);
        this.values = values;
    }

    private Object at(int index) { return index >= 0 && index < values.size() ? values.get(index) : null; }

    public String getString(int index) {
        Object v = at(index);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(int index) { return number(at(index)).intValue(); }
}
