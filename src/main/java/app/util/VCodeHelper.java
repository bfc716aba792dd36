/*
 * Initialises the Tracker SDK once per process and forwards trace events to it under one fixed
 * module id; traceTrack drops events until initVCode has succeeded.
 */
package app.util;

import android.app.Application;
import android.content.Context;

import com.vivo.vcode.Tracker;
import com.vivo.vcode.TrackerConfig;
import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcode.bean.TraceEvent;

import java.util.Map;

/**
 * V代码上报辅助类
 */
public class VCodeHelper {
    /**
     * Set once and never reset; traceTrack reads it to gate every event.
     */
    private static boolean initialized = false;

    /**
     * The SDK is given the context's application. initialized
     * is set only after both init calls succeed, so a failed attempt can be retried. Later calls
     * return true without touching the SDK.
     */
    public static boolean initVCode(Context context) {
        try {
            if (initialized) {
                return true;
            }
            // The cast throws ClassCastException when the application context is not an
            // Application, and the catch turns that into false.
            TrackerConfig.initByComponent((Application) context.getApplicationContext(), false,
                    new ModuleInfo("A596", String.valueOf(3310),
                            "3.9.2.0", "com.zennevo.uiengine", 1));
            TrackerConfig.init((Application) context.getApplicationContext(), false);
            EngineLog.info("VCodeSDKHelper", "initVCodeSDK");
            initialized = true;
            return true;
        } catch (Exception e) {
            EngineLog.warning("VCodeSDKHelper", "initVCodeSDK err " + e);
            return false;
        }
    }

    public static void traceTrack(String eventId, Map<String, String> eventMap) {
        if (!initialized) {
            EngineLog.debug("VCodeSDKHelper", "VCode sdk not inited");
            return;
        }
        try {
            TraceEvent traceEvent = new TraceEvent("A596", eventId, eventMap);
            EngineLog.info("VCodeSDKHelper", "vcode traceTrack: " + traceEvent);
            // Failures in building or sending the event are logged and swallowed, so reporting
            // never throws to callers.
            Tracker.onTraceEvent(traceEvent);
        } catch (Exception e) {
            EngineLog.warning("VCodeSDKHelper", "traceTrack err " + e);
        }
    }

}
