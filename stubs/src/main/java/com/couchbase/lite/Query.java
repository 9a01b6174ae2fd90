// Stand-in for Couchbase Lite: an executable query.
package com.couchbase.lite;

public interface Query {
    ResultSet execute() throws CouchbaseLiteException;
}
