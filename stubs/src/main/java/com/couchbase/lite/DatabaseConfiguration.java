// Stand-in for Couchbase Lite: database options (the database lives under the CouchbaseLite.init root).
package com.couchbase.lite;

public final class DatabaseConfiguration {
}
