/*
 * Sends error and info messages to the Android log under one fixed tag.
 */
package util;

public final class Log {
    private static final String TAG = "polyglot";

    public static void logError(Exception e) {
        // String.valueOf turns a null message into the text "null", and the exception itself is
        // still passed on for its stack trace.
        android.util.Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logInfo(String message) {
        android.util.Log.i(TAG, message);
    }
}
