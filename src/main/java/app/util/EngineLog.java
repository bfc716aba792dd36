/*
 * Sends engine log lines to LogWriter with the tag prefixed by "Engine|" and the message followed
 * by the shared suffix in parentheses. All callers share the one static suffix, so setLogSuffix
 * changes every later message from any caller. Debug output is switched once, at class load, from
 * two system properties.
 */
package app.util;

import log.LogWriter;

public class EngineLog {
    /**
     * Read once when the class loads, so changing either property later has no effect until the
     * process restarts. ReflectUtil.getSystemProperty returns "" on failure, which leaves debug
     * output off.
     */
    public static final boolean debugEnabled = "yes".equals(ReflectUtil.getSystemProperty("persist.sys.log.ctrl"))
            || "true".equals(ReflectUtil.getSystemProperty("debug.funtouchuie"));
    private static String logSuffix = "";

    public static void setLogSuffix(String str) {
        logSuffix = str;
    }

    /**
     * With suffix "lock", message "bar" becomes "bar(lock)"; with the default empty suffix it
     * becomes "bar()", and a null suffix gives "bar(null)".
     */
    private static String processMessage(String message) {
        StringBuilder sb = new StringBuilder();
        sb.append(message);
        sb.append("(");
        sb.append(logSuffix);
        sb.append(")");
        return sb.toString();
    }

    public static void error(String subTag, String msg) {
        LogWriter.error("Engine|" + subTag, processMessage(msg));
    }

    public static void warning(String subTag, String msg) {
        LogWriter.warning("Engine|" + subTag, processMessage(msg));
    }

    public static void info(String subTag, String msg) {
        LogWriter.info("Engine|" + subTag, processMessage(msg));
    }

    public static void debug(String subTag, String msg) {
        if (debugEnabled) {
            LogWriter.debug("Engine|" + subTag, processMessage(msg));
        }
    }

    public static void debugWithThrowable(String subTag, String msg, Throwable e) {
        if (debugEnabled) {
            LogWriter.debugWithThrowable("Engine|" + subTag, processMessage(msg), e);
        }
    }

    public static void errorWithThrowable(String subTag, String msg, Throwable e) {
        LogWriter.errorWithThrowable("Engine|" + subTag, processMessage(msg), e);
    }

    public static void warn(String subTag, String msg) {
        LogWriter.warn("Engine|" + subTag, processMessage(msg));
    }
}
