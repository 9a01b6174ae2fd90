// Stand-in for Couchbase Lite: work run inside Database.inBatch.
package com.couchbase.lite;

public interface UnitOfWork<E extends Exception> {
    void run() throws E;
}
