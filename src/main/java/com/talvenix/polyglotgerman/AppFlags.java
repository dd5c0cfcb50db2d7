package com.talvenix.polyglotgerman;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class AppFlags {
    /** True in a debuggable build: every lesson is open and the lesson data is checked. */
    public static boolean debug;

    public static void init(Context context) {
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
