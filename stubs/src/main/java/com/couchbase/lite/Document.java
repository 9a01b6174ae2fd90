// Stand-in for Couchbase Lite: a stored document (read-only snapshot).
package com.couchbase.lite;

import java.util.Map;

public class Document extends Dictionary {
    private final String id;

    Document(String id, Map<String, Object> data) {
        super(data);
        this.id = id;
    }

    public String getId() { return id; }

    @SuppressWarnings("unchecked")
    public MutableDocument toMutable() { return new MutableDocument(id, (Map<String, Object>) copy(data)); }
}
