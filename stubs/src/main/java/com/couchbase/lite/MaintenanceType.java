// Stand-in for Couchbase Lite: maintenance operations.
package com.couchbase.lite;

public enum MaintenanceType { COMPACT }
