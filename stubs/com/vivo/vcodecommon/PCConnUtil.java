// Stand-in for the tracker SDK's link to its PC debugging tool (com.vivo.vcodecommon.PCConnUtil):
// while the device is open to a PC (USB debugging on), event results are reported to it, here
// as log lines.
package com.vivo.vcodecommon;

import android.content.Context;
import android.provider.Settings;

import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;

/**
 * Reports nothing before the tracker has its context.
 */
public final class PCConnUtil {
    private static final String TAG = RuleUtil.genTag(PCConnUtil.class);

    private PCConnUtil() {
    }

    public static boolean isConnection() {
        Context context = TrackerConfigImpl.getInstance().getContext();
        return context != null
                && Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    public static void eventReport(String rid, int code, String msg) {
        if (isConnection()) {
            LogUtil.i(TAG, "event " + rid + " code " + code + ": " + msg);
        }
    }
}
