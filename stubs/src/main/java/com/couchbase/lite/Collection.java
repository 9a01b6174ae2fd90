// Stand-in for Couchbase Lite: the documents of a database, kept in memory and written to <dir>/<name>.cblite2/db.json.
package com.couchbase.lite;

import com.fasterxml.jackson.core.type.TypeReference;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Collection {
    private static final Map<String, Collection> OPEN = new HashMap<>();

    private final File file;
    private final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    private final Map<String, Long> expirations = new HashMap<>();
    private int batchDepth;
    private boolean dirty;

    private Collection(File file) { this.file = file; }

    static Collection open(File file) throws CouchbaseLiteException {
        synchronized (OPEN) {
            Collection c = OPEN.get(file.getAbsolutePath());
            if (c == null || !file.exists() && !c.docs.isEmpty()) {
                c = new Collection(file);
                c.load();
                OPEN.put(file.getAbsolutePath(), c);
            }
            return c;
        }
    }

    private void load() throws CouchbaseLiteException {
        if (!file.isFile()) return;
        try {
            Map<String, Map<String, Object>> stored = Dictionary.JSON.readValue(file, new TypeReference<Map<String, Map<String, Object>>>() { });
            @SuppressWarnings("unchecked") Map<String, Map<String, Object>> d = (Map<String, Map<String, Object>>) (Map<?, ?>) stored.get("docs");
            if (d != null) docs.putAll(d);
            Map<String, Object> exp = stored.get("expirations");
            if (exp != null) for (Map.Entry<String, Object> e : exp.entrySet()) expirations.put(e.getKey(), ((Number) e.getValue()).longValue());
        } catch (IOException | RuntimeException e) {
            throw new CouchbaseLiteException("cannot read " + file, e);
        }
    }

    private void changed() throws CouchbaseLiteException {
        dirty = true;
        if (batchDepth == 0) write();
    }

    private void write() throws CouchbaseLiteException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("docs", docs);
        out.put("expirations", expirations);
        try {
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            File tmp = new File(dir, file.getName() + ".tmp");
            Dictionary.JSON.writeValue(tmp, out);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            dirty = false;
        } catch (IOException e) {
            throw new CouchbaseLiteException("cannot write " + file, e);
        }
    }

    /**
     * Expired documents are dropped only when snapshot, getDocument or compact runs, not by a
     * background timer at the expiration time as in Couchbase Lite, so an expired document stays
     * in the file until one of those calls.
     */
    private void purgeExpired() {
        long now = System.currentTimeMillis();
        boolean removed = false;
        for (Iterator<Map.Entry<String, Long>> it = expirations.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            if (e.getValue() <= now) {
                docs.remove(e.getKey());
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            try {
                changed();
            } catch (CouchbaseLiteException ignored) {
                dirty = true;
            }
        }
    }

    synchronized Map<String, Map<String, Object>> snapshot() {
        purgeExpired();
        return new LinkedHashMap<>(docs);
    }

    public synchronized Document getDocument(String id) {
        purgeExpired();
        Map<String, Object> data = docs.get(id);
        return data == null ? null : new Document(id, data);
    }

    @SuppressWarnings("unchecked")
    public synchronized void save(MutableDocument document) throws CouchbaseLiteException {
        docs.put(document.getId(), (Map<String, Object>) Dictionary.copy(document.data));
        changed();
    }

    public synchronized void purge(Document document) throws CouchbaseLiteException {
        if (docs.remove(document.getId()) == null) throw new CouchbaseLiteException("document not found: " + document.getId());
        expirations.remove(document.getId());
        changed();
    }

    public synchronized Date getDocumentExpiration(String id) {
        Long t = expirations.get(id);
        return t == null ? null : new Date(t);
    }

    public synchronized void setDocumentExpiration(String id, Date expiration) throws CouchbaseLiteException {
        if (!docs.containsKey(id)) throw new CouchbaseLiteException("document not found: " + id);
        if (expiration == null) expirations.remove(id);
        else expirations.put(id, expiration.getTime());
        changed();
    }

    synchronized void compact() throws CouchbaseLiteException {
        purgeExpired();
        write();
    }

    <E extends Exception> void inBatch(UnitOfWork<E> work) throws CouchbaseLiteException, E {
        synchronized (this) {
            Map<String, Map<String, Object>> docsBefore = batchDepth == 0 ? new LinkedHashMap<>(docs) : null;
            Map<String, Long> expBefore = batchDepth == 0 ? new HashMap<>(expirations) : null;
            batchDepth++;
            boolean ok = false;
            try {
                work.run();
                ok = true;
            } finally {
                batchDepth--;
                if (batchDepth == 0) {
                    if (!ok) {
                        docs.clear();
                        docs.putAll(docsBefore);
                        expirations.clear();
                        expirations.putAll(expBefore);
                        dirty = false;
                    } else if (dirty) {
                        write();
                    }
                }
            }
        }
    }
}
