// Stand-in for Couchbase Lite: library initialisation, which fixes the root directory of the databases.
package com.couchbase.lite;

import android.content.Context;
import java.io.File;

public final class CouchbaseLite {
    static volatile File rootDir;

    private CouchbaseLite() { }

    public static void init(Context context) { rootDir = context.getFilesDir(); }

    public static void init(Context context, boolean debug, File rootDirectory, File scratchDirectory) { rootDir = rootDirectory; }
}
