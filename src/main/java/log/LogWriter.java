/*
 * Thin static wrappers over android.util.Log, one per level. warning and warn both write at warn
 * level, and the two Throwable variants add the exception's stack trace to the message.
 */
package log;

import android.util.Log;

/**
 * Backend of EngineLog: writes each message to the platform log under the given tag.
 */
public class LogWriter {
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void debugWithThrowable(String tag, String msg, Throwable e) {
        Log.d(tag, msg, e);
    }
}
