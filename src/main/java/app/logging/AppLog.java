/*
 * Sends messages to the Android log at info, debug, warning or error level. Every level shares one
 * formatter, which runs String.format only when arguments are given.
 */
package app.logging;

import android.util.Log;

/**
 * The app's logger: printf-style messages to the Android log under one tag.
 */
public final class AppLog {

    private static final String TAG = "FMA";

    private AppLog() {
    }

    /**
     * With no arguments the text is logged as it is. A message like "100% done" therefore passes
     * unchanged, and String.format never reads "% d" as a conversion. With arguments, log("%d
     * items", 3) logs "3 items".
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    public static void log(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void error(Throwable error, String format, Object... args) {
        Log.e(TAG, format(format, args), error);
    }

    /**
     * Same as error(Throwable, ...), to which it delegates, so the stack trace is logged with the
     * message.
     */
    public static void logError(Throwable error, String format, Object... args) {
        error(error, format, args);
    }
}
