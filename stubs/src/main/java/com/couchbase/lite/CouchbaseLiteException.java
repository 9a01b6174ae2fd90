// Stand-in for Couchbase Lite: failure of a store operation.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(String message) { super(message); }

    public CouchbaseLiteException(String message, Throwable cause) { super(message, cause); }
}
