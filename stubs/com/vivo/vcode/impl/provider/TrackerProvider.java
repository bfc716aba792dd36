// Stand-in for the tracker SDK's provider of its tracker implementation
// (com.vivo.vcode.impl.provider.TrackerProvider). Instead of storing and uploading, the tracker
// it hands out keeps every call in memory, in order, and logs it; getEvents() reads them back.
package com.vivo.vcode.impl.provider;

import android.content.ComponentName;
import android.webkit.WebView;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcode.interf.ITracker;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the one process-wide tracker.
 */
public final class TrackerProvider {
    private static final RecordingTracker TRACKER = new RecordingTracker();

    private TrackerProvider() {
    }

    public static RecordingTracker getTracker() {
        return TRACKER;
    }

    /**
     * Records trace, single and data events as the event objects, and every other call as a line
     * of text.
     */
    public static final class RecordingTracker implements ITracker {
        private static final String TAG = RuleUtil.genTag(RecordingTracker.class);
        private final List<Object> events = new ArrayList<>();

        public synchronized List<Object> getEvents() {
            return new ArrayList<>(events);
        }

        private synchronized void record(Object event) {
            events.add(event);
            LogUtil.i(TAG, "event " + event);
        }

        @Override
        public void manualReport() {
            record("manualReport");
        }

        @Override
        public void onAccountSignIn(String id, int type, long wallClock, long uptimeClock, long elapsedClock) {
            record("onAccountSignIn type=" + type + " at " + wallClock);
        }

        @Override
        public void onAccountSignOut(long wallClock, long uptimeClock, long elapsedClock) {
            record("onAccountSignOut at " + wallClock);
        }

        @Override
        public void onDataEvent(DataEvent event) {
            record(event);
        }

        @Override
        public void onExit() {
            record("onExit");
        }

        @Override
        public void onKillProcess() {
            record("onKillProcess");
        }

        @Override
        public void onPause(ComponentName componentName, long wallClock, long uptimeClock) {
            record("onPause " + componentName.flattenToShortString() + " at " + wallClock);
        }

        @Override
        public void onResume(ComponentName componentName, long wallClock, long uptimeClock) {
            record("onResume " + componentName.flattenToShortString() + " at " + wallClock);
        }

        @Override
        public void onSingleEvent(SingleEvent event) {
            record(event);
        }

        @Override
        public void onTraceEvent(TraceEvent event) {
            record(event);
        }

        @Override
        public void registerWebview(WebView webView) {
            record("registerWebview " + webView);
        }

        @Override
        public void registerWebView(com.vivo.v5.webkit.WebView webView) {
            record("registerWebView " + webView);
        }
    }
}
