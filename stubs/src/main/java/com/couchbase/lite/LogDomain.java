// Stand-in for Couchbase Lite: log domains.
package com.couchbase.lite;

import java.util.EnumSet;

public enum LogDomain {
    DATABASE, QUERY;

    public static final EnumSet<LogDomain> ALL_DOMAINS = EnumSet.allOf(LogDomain.class);
}
