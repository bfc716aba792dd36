// Stand-in for the tracker SDK's debug logger (com.vivo.vcodeimpl.debug.DebugLogger).
package com.vivo.vcodeimpl.debug;

import com.vivo.vcodecommon.logcat.LogUtil;

/**
 * Store details, shown only with the debug log on.
 */
public final class DebugLogger {
    private DebugLogger() {
    }

    public static void debug(String tag, String msg) {
        LogUtil.d(tag, msg);
    }
}
