// Stand-in for Couchbase Lite: a named database under the directory given to CouchbaseLite.init.
package com.couchbase.lite;

import java.io.File;
import java.util.EnumSet;

public final class Database {
    public static final Log log = new Log();

    private final Collection collection;

    /**
     * config is ignored; Couchbase Lite takes the directory from it.
     */
    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        File root = CouchbaseLite.rootDir;
        if (root == null) throw new IllegalStateException("CouchbaseLite.init was not called");
        collection = Collection.open(new File(new File(root, name + ".cblite2"), "db.json"));
    }

    public Collection getDefaultCollection() { return collection; }

    /**
     * Every type just compacts here, unlike Couchbase Lite's per-type tasks.
     */
    public boolean performMaintenance(MaintenanceType type) throws CouchbaseLiteException {
        collection.compact();
        return true;
    }

    public <E extends Exception> void inBatch(UnitOfWork<E> work) throws CouchbaseLiteException, E { collection.inBatch(work); }

    public static final class Log {
        private final ConsoleLogger console = new ConsoleLogger();

        public ConsoleLogger getConsole() { return console; }
    }

    public static final class ConsoleLogger {
        private EnumSet<LogDomain> domains = LogDomain.ALL_DOMAINS;
        private LogLevel level = LogLevel.NONE;

        public EnumSet<LogDomain> getDomains() { return domains; }

        public void setDomains(EnumSet<LogDomain> domains) { this.domains = domains; }

        public LogLevel getLevel() { return level; }

        public void setLevel(LogLevel level) { this.level = level; }
    }
}
