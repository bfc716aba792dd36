/*
 * Sends theme-related analytics events. reportUsage posts a bundle to a shared background handler
 * for the analytics reporter. The other methods build string maps, most including the current
 * theme name and lock type, and pass them to VCodeHelper.traceTrack, which drops events until the
 * tracker has been initialised.
 */
package app.util;

import android.os.Bundle;

import com.zennevo.uiengine.resourceloader.ThemeHelper;

import app.analytics.AnalyticsReporter;
import app.analytics.EventBundleBuilder;
import app.core.EngineWidgetRoot;

import java.util.HashMap;
import java.util.Map;

/**
 * Theme usage report class.
 */
public class ThemeTracker {
    public static void reportError(String errMsg) {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("theme_name", ThemeHelper.getInstance().getThemeName());
        eventMap.put("lock_type", ThemeHelper.getInstance().getLockScreenType());
        eventMap.put("err_msg", errMsg);
        VCodeHelper.traceTrack("A596|10004", eventMap);
    }

    /**
     * Despite the parameter name, the text is sent as the event content after the theme name. The
     * theme name is read on the handler thread when the task runs, not at the time of the call.
     */
    public static void reportUsage(String errMsg) {
        HandlerThreadHolder.getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        Bundle eventBundle = new EventBundleBuilder(4, 1)
                                .setEventId("10057_1")
                                .setEventName("10057_1_1")
                                .setPackageName("com.android.systemui")
                                .setAppId("com.zennevo.uiengine")
                                .setContent(ThemeHelper.getInstance().getThemeName() + " : " + errMsg)
                                .build();
                        AnalyticsReporter.getInstance().report(eventBundle);
                    }
                }
        );
    }

    public static void reportThemeApplied() {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("theme_name", ThemeHelper.getInstance().getThemeName());
        eventMap.put("lock_type", ThemeHelper.getInstance().getLockScreenType());
        VCodeHelper.traceTrack("A596|10001", eventMap);
    }

    /**
     * Carries only the effect name, with no theme name or lock type.
     */
    public static void reportEffectName(String effectName) {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("effect_name", effectName);
        VCodeHelper.traceTrack("A596|10005", eventMap);
    }

    public static void reportApplyTime(EngineWidgetRoot widget) {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("theme_name", ThemeHelper.getInstance().getThemeName());
        eventMap.put("lock_type", ThemeHelper.getInstance().getLockScreenType());
        // Without a widget the event is still sent, with no time entry.
        if (widget != null) {
            // Elapsed milliseconds since the last apply under this widget key. For example, an apply
            // at 1000 and now 5500 gives "4500".
            long startApplyTime = ThemeHelper.getInstance().getLastApplyTime(widget.getWidgetKey());
            eventMap.put("time", String.valueOf(System.currentTimeMillis() - startApplyTime));
        }
        VCodeHelper.traceTrack("A596|10003", eventMap);
    }
}
