// Stand-in for the tracker SDK's interface com.vivo.vcode.interf.ITracker: what Tracker's static
// entry points hand their work to.
package com.vivo.vcode.interf;

import android.content.ComponentName;
import android.webkit.WebView;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;

/**
 * The tracker implementation; the clocks are wall-clock, uptime and elapsed-realtime millis.
 */
public interface ITracker extends IKillProcess {
    void manualReport();

    void onAccountSignIn(String id, int type, long wallClock, long uptimeClock, long elapsedClock);

    void onAccountSignOut(long wallClock, long uptimeClock, long elapsedClock);

    void onDataEvent(DataEvent event);

    void onExit();

    void onPause(ComponentName componentName, long wallClock, long uptimeClock);

    void onResume(ComponentName componentName, long wallClock, long uptimeClock);

    void onSingleEvent(SingleEvent event);

    void onTraceEvent(TraceEvent event);

    void registerWebview(WebView webView);

    void registerWebView(com.vivo.v5.webkit.WebView webView);
}
