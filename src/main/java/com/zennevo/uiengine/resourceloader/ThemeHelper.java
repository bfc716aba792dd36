package com.zennevo.uiengine.resourceloader;

import app.util.ReflectUtil;

import java.util.HashMap;

/**
 * Process-wide facts about the applied lock-screen theme, read by the usage reports: its name,
 * the kind of lock screen its tags make, and when each theme (by widget key) was applied.
 */
public class ThemeHelper {
    private static ThemeHelper sInstance;

    private String themeName = "";
    private String lockScreenType = "";
    private final HashMap<String, Long> applyTimes = new HashMap<>();

    public static synchronized ThemeHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ThemeHelper();
        }
        return sInstance;
    }

    /**
     * Starts a new theme load: the name comes from the system property the host sets, if any, and
     * the type is collected again from the tags of the new theme.
     */
    public synchronized void loadThemeName() {
        themeName = ReflectUtil.getSystemProperty("persist.sys.theme.lockscreen.name", "");
        lockScreenType = "";
    }

    public synchronized String getThemeName() {
        return themeName;
    }

    public synchronized String getLockScreenType() {
        return lockScreenType;
    }

    public synchronized void updateLockScreenType(String type) {
        lockScreenType = type;
    }

    public synchronized void updateApplyTime(long time, String key) {
        applyTimes.put(key, time);
    }

    /**
     * 0 when the theme was never applied in this process.
     */
    public synchronized long getLastApplyTime(String key) {
        Long time = applyTimes.get(key);
        return time == null ? 0L : time;
    }
}
