// Stand-in for Couchbase Lite: console log level (the stand-in writes no log).
package com.couchbase.lite;

public enum LogLevel { NONE }
