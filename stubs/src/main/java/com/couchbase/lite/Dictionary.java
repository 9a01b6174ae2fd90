// Stand-in for Couchbase Lite: read access to a dictionary of JSON-like values (maps, lists, strings, numbers, booleans).
package com.couchbase.lite;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Dictionary {
    static final ObjectMapper JSON = new ObjectMapper();

    final Map<String, Object> data;

    Dictionary(Map<String, Object> data) { this.data = data; }

    Object value(String key) { return data.get(key); }

    public String getString(String key) {
        Object v = value(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) { return number(value(key)).intValue(); }

    public long getLong(String key) { return number(value(key)).longValue(); }

    public double getDouble(String key) { return number(value(key)).doubleValue(); }

    @SuppressWarnings("unchecked")
    public Dictionary getDictionary(String key) {
        Object v = value(key);
        return v instanceof Map ? new Dictionary((Map<String, Object>) v) : null;
    }

    public boolean contains(String key) { return data.containsKey(key); }

    public List<String> getKeys() { return new ArrayList<>(data.keySet()); }

    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() { return (Map<String, Object>) copy(data); }

    public String toJSON() {
        try {
            return JSON.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    static Number number(Object v) {
        if (v instanceof Number) return (Number) v;
        return v instanceof Boolean && (Boolean) v ? 1 : 0;
    }

    static Object copy(Object v) {
        if (v instanceof Dictionary) v = ((Dictionary) v).data;
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), copy(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(copy(o));
            return l;
        }
        return v;
    }
}
