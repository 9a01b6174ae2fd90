// Stand-in for Couchbase Lite: a document being edited; Collection.save stores a copy of it.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This stub has only a few of Couchbase Lite's typed setters; the library's setBoolean, setDouble
 * and setDate, among others, are absent here.
 */
public final class MutableDocument extends Document {
    public MutableDocument(String id) { this(id, new LinkedHashMap<>()); }

    MutableDocument(String id, Map<String, Object> data) { super(id, data); }

    public MutableDocument setValue(String key, Object value) {
        data.put(key, copy(value));
        return this;
    }

    public MutableDocument setString(String key, String value) { return setValue(key, value); }

    public MutableDocument setInt(String key, int value) { return setValue(key, value); }

    public MutableDocument setLong(String key, long value) { return setValue(key, value); }

    @SuppressWarnings("unchecked")
    public MutableDocument setData(Map<String, Object> data) {
        this.data.clear();
        this.data.putAll((Map<String, Object>) copy(data));
        return this;
    }

    public MutableDocument remove(String key) {
        data.remove(key);
        return this;
    }
}
