/*
 * Answers device questions for the app. getDeviceType reads a type string once through a
 * reflective static call and caches it, and isFoldable and isTablet compare that cached value.
 * getUidForPid looks up a process id among the running processes, and getPackageNameForUid maps a
 * uid to a package name, preferring a music app when several packages share the uid. isLandscape
 * reads the orientation from a Configuration.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import media.MusicAppFilter;

public class DeviceUtils {

    /**
     * Empty means not yet read. Both the success and exception paths store a non-empty value, so
     * the lookup runs only once.
     */
    private static String cachedDeviceType = "";

    /**
     * Reads the device type through reflection once and caches it; falls back to "phone".
     */
    public static String getDeviceType() {
        if (!TextUtils.isEmpty(cachedDeviceType)) {
            return cachedDeviceType;
        }
        try {
            String result = EngineUtils.invokeStaticStringMethod("android.util.FtDeviceInfo",
                    "getDeviceType");
            EngineLog.debug("DeviceUtils", "getDeviceType:" + result);
            cachedDeviceType = !TextUtils.isEmpty(result) ? result : "phone";
        } catch (Exception e) {
            cachedDeviceType = "phone";
        }
        return cachedDeviceType;
    }

    public static String getUidForPid(Context context, int pid) {
        // Stays -1, returned as "-1", when ActivityManager is unavailable or no running process
        // has this pid.
        int uid = -1;
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager
                    .getRunningAppProcesses())
                if (processInfo.pid == pid) {
                    uid = processInfo.uid;
                    break;
                }
        }
        return Integer.toString(uid);
    }

    public static String getPackageNameForUid(Context context, int uid) {
        String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
        if (packageNames != null) {
            // For a shared uid, the first name MusicAppFilter accepts wins. For example, ["a","b"]
            // where only "b" is a music app returns "b"; if none match, the first entry is
            // returned.
            if (1 == packageNames.length) {
                return packageNames[0];
            } else {
                for (String name : packageNames) {
                    if (MusicAppFilter.isMusicApp(name)) {
                        EngineLog.debug("DeviceUtils", "getPackagesForUid name = " + name);
                        return name;
                    }
                }
            }
            return packageNames[0];
        }
        // The package manager reported no packages for this uid.
        return null;
    }

    public static boolean isFoldable() {
        String deviceType = getDeviceType();
        return "foldable".equals(deviceType);
    }

    public static boolean isLandscape(Configuration configuration) {
        // A missing configuration is treated as landscape.
        if (configuration == null) {
            return true;
        }
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet() {
        String deviceType = getDeviceType();
        return "tablet".equals(deviceType);
    }

}
