// Stand-in for the tracker SDK's logger (com.vivo.vcodecommon.logcat.LogUtil): writes through the
// engine's one logger.
package com.vivo.vcodecommon.logcat;

import app.util.EngineLog;

/**
 * d is shown only when the engine's debug log is on.
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        EngineLog.debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        EngineLog.info(tag, msg);
    }

    public static void w(String tag, String msg) {
        EngineLog.warning(tag, msg);
    }

    public static void e(String tag, String msg) {
        EngineLog.error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        EngineLog.errorWithThrowable(tag, msg, tr);
    }
}
