// Stand-in for the tracker SDK's public configuration entry (com.vivo.vcode.TrackerConfig): holds
// the host application, debug mode and the default module id that events without one get.
package com.vivo.vcode;

import android.app.Application;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.ModuleConfigManager;

/**
 * The tracker is enabled once init has been given the application.
 */
public final class TrackerConfig {
    private static final String TAG = RuleUtil.genTag(TrackerConfig.class);
    private static volatile String moduleId;

    private TrackerConfig() {
    }

    public static void init(Application application, boolean debug) {
        TrackerConfigImpl.getInstance().init(application, debug);
        LogUtil.i(TAG, "init " + application.getPackageName() + ", debug " + debug);
    }

    /**
     * Also registers the component's module, which becomes the default module id.
     */
    public static void initByComponent(Application application, boolean debug, ModuleInfo info) {
        init(application, debug);
        ModuleConfigManager.getInstance().addModuleConfig(new ModuleConfig(info.getModuleId()));
        moduleId = info.getModuleId();
        LogUtil.i(TAG, "module " + info);
    }

    public static boolean isTrackerEnabled() {
        return TrackerConfigImpl.getInstance().getContext() != null;
    }

    public static String getModuleId() {
        return moduleId;
    }
}
