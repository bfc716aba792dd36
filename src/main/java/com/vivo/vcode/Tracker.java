/*
 * Static entry points of the data-collection SDK. Most methods check their arguments on the
 * caller's thread and drop bad input with a log line. The event methods fill in a missing module
 * id from TrackerConfig. Accepted calls are wrapped in a Runnable posted to the TrackerDispatcher
 * singleton, which looks up the current ITracker from TrackerProvider at run time and forwards the
 * call, doing nothing when no tracker exists. registerWebview and setUserTag skip the dispatcher,
 * and no method reports success to the caller.
 */
package com.vivo.vcode;

import android.content.ComponentName;
import android.os.SystemClock;
import androidx.annotation.Keep;
import android.text.TextUtils;
import android.webkit.WebView;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcode.bean.PublicEvent;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcode.dispatch.TrackerDispatcher;
import com.vivo.vcode.impl.provider.TrackerProvider;
import com.vivo.vcode.interf.IKillProcess;
import com.vivo.vcode.interf.ITracker;
import com.vivo.vcode.tests.TestUtil;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.usertag.UserTagManager;

/**
 * 数据采集SDK提供的入口类。所有接口均为静态工具接口。包括有
 *
 * 通过调用{@link #onResume(ComponentName)}、
 * {@link #onPause(ComponentName)} 进行页面跳转统计；
 *
 * 通过调用{@link #onSingleEvent(SingleEvent)}
 * 、{@link #onTraceEvent(TraceEvent)} 进行单次事件和连续事件的统计；
 *
 * 通过调用{@link #onAccountSignIn(String, int)}、
 * {@link #onAccountSignOut()} 进行账户的登入登出事件；
 *
 * 通过调用{@link #registerWebview(WebView)}
 * 注册webview。
 */
@Keep
public final class Tracker {
    /**
     * The one log tag used by every error and debug message in this class.
     */
    private final static String TAG = RuleUtil.genTag(Tracker.class);

    /**
     * Private, so the class is used only through its static methods.
     */
    private Tracker() {

    }

    /**
     * 采样实验开关；当前直接返回 defaultWhenAbsent。
     *
     * @param id                事件id
     * @param sampleSpec        采样参数
     * @param defaultWhenAbsent 默认取值
     * @return 是否开启
     */
    public static boolean isEventEnabled(String id, String sampleSpec, boolean defaultWhenAbsent) {
        return defaultWhenAbsent;
    }

    /**
     * 通知上报
     */
    public static void manualReport() {
        // Only forwards the request. The tracker found at run time decides what a manual report
        // does, and nothing happens if TrackerProvider has none yet.
        TrackerDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ITracker iTracker = TrackerProvider.getTracker();
                if (iTracker != null) {
                    iTracker.manualReport();
                }
            }
        });
    }

    /**
     * 提供给app通知采集SDK账户登录行为的接口，当用户登入后将当前登录的账户和账户类型告诉SDK。
     *
     * @param id   账号的值
     * @param type 账号类型
     */
    public static void onAccountSignIn(final String id, final int type) {
        // Ids must be non-null and at most 63 characters, so an id of exactly 64 characters is
        // rejected, while an empty id passes.
        if (id == null || id.length() >= 64) {
            LogUtil.e(TAG, "onAc invalid id: " + id);
            return;
        }
        // Accepted types run from 0 to 9998, so 9999 and any negative value are logged and
        // dropped.
        if (type < 0 || type >= 9999) {
            LogUtil.e(TAG, "onAc invalid type: " + type);
            return;
        }
        TrackerDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ITracker iTracker = TrackerProvider.getTracker();
                if (iTracker != null) {
                    // All three clocks are read inside run, so they record when the dispatcher
                    // executes the task, not when the caller signed in.
                    iTracker.onAccountSignIn(id, type,
                            System.currentTimeMillis(), SystemClock.uptimeMillis(),
                            SystemClock.elapsedRealtime());
                }
            }
        });
    }

    /**
     * 当账户信息登出时调用
     */
    public static void onAccountSignOut() {
        TrackerDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ITracker iTracker = TrackerProvider.getTracker();
                if (iTracker != null) {
                    // As with sign-in, the timestamps are taken when the task runs.
                    iTracker.onAccountSignOut(System.currentTimeMillis(),
                                              SystemClock.uptimeMillis(),
                                              SystemClock.elapsedRealtime());
                }
            }
        });
    }

    /**
     * 提供给app直接传送数据的接口
     *
     * @param data 需要上传的数据
     */
    public static void onDataEvent(final DataEvent data) {
        // This is the only entry point here that checks the global enable switch; the other event
        // methods post regardless of it.
        if (!TrackerConfig.isTrackerEnabled()) {
            LogUtil.e(TAG, "tracker not enable!");
            return;
        }
        // Rejects a missing event, payload or file name, and any payload whose byte length
        // RuleUtil refuses.
        if (data == null || data.getData() == null || data.getFileName() == null
            || !RuleUtil.isLegalFileSize(data.getData().length)) {
            LogUtil.e(TAG, "onDataEvent data is invalid!");
            return;
        }
        String moduleId = data.getModuleId();
        if (TextUtils.isEmpty(moduleId)) {
            // An empty module id is replaced on the caller's own DataEvent object. The default is
            // then validated like a supplied id.
            data.setModuleId(TrackerConfig.getModuleId());
            moduleId = data.getModuleId();
        }
        if (!RuleUtil.isLegalModuleId(moduleId)) {
            LogUtil.e(TAG, "onDataEvent invalid moduleId:" + moduleId);
            return;
        }
        String eventId = data.getEventId();
        // Event ids have no default, so an illegal one drops the event.
        if (!RuleUtil.isLegalEventId(eventId)) {
            LogUtil.e(TAG, "onDataEvent invalid eventId:" + eventId);
            return;
        }
        TrackerDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ITracker iTracker = TrackerProvider.getTracker();
                if (iTracker != null) {
                    // The full event is printed only when TestUtil reports sensitive-log test
                    // mode; otherwise nothing about its contents is logged.
                    if (TestUtil.isLogSensitiveTestMode()) {
                        LogUtil.d(TAG, "dataEvent:" + data);
                    }
                    iTracker.onDataEvent(data);
                }
            }
        });
    }

    /**
     * 当程序退出时调用
     */
    public static void onExit() {
        // No checks. Exit goes through the same dispatcher as events and is skipped if no tracker
        // exists when the task runs.
        TrackerDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ITracker iTracker = TrackerProvider.getTracker();
                if (iTracker != null) {
                    iTracker.onExit();
                }
            }
        });
    }

    /**
     * 当彻底杀死进程时候调用
     */
    public static void onKillProcess() {
        TrackerDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Here the provider's tracker is held through its IKillProcess type instead of
                // ITracker.
                IKillProcess iKillProcess = TrackerProvider.getTracker();
                if (iKillProcess != null) {
                    iKillProcess.onKillProcess();
                }
            }
        });
    }

    /**
     * 当页面从前台转向后台时调用
     *
     * @param componentName 与页面进入前台时保持一致即可
     */
    public static void onPause(ComponentName componentName) {
        // Both clocks are read on the caller's thread at call time, unlike the account methods, so
        // the recorded time does not depend on dispatcher delay.
        onPause(componentName, System.currentTimeMillis(), SystemClock.uptimeMillis());
    }

    /**
     * 当页面从前台转向后台时调用
     *
     * @param componentName   与页面进入前台时保持一致即可
     * @param wallClock       {@link System#currentTimeMillis()}
     * @param uptimeClock     {@link android.os.SystemClock#uptimeMillis()}
     */
    public static void onPause(final ComponentName componentName, final long wallClock, final long uptimeClock) {
        // A null component or a non-positive clock drops the call without logging, unlike the
        // event methods.
        if (componentName == null || wallClock <= 0 || uptimeClock <= 0) {
            return;
        }
        TrackerDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Any Throwable from the tracker is caught and logged here. Only onPause and
                // onResume guard their tasks this way.
                try {
                    ITracker iTracker = TrackerProvider.getTracker();
                    if (iTracker != null) {
                        iTracker.onPause(componentName, wallClock, uptimeClock);
                    }
                } catch (Throwable tr) {
                    LogUtil.e(TAG, "onPause error " + tr.getMessage());
                }
            }
        });
    }

    /**
     * 上报公共事件，以单次事件的形式提交。
     *
     * @param event 公共事件
     */
    public static void onPublicEvent(final PublicEvent event) {
        if (event == null) {
            LogUtil.e(TAG, "invalid parameters onPublicEvent");
            return;
        }
        String moduleId = event.getModuleId();
        // Applies the same module id defaulting as onSingleEvent, writing into the caller's
        // PublicEvent.
        if (TextUtils.isEmpty(moduleId)) {
            event.setModuleId(TrackerConfig.getModuleId());
            moduleId = event.getModuleId();
        }
        if (!RuleUtil.isLegalModuleId(moduleId)) {
            LogUtil.e(TAG, "onPublicEvent invalid moduleId:" + moduleId);
            return;
        }
        String eventId = event.getEventId();
        if (!RuleUtil.isLegalEventId(eventId)) {
            LogUtil.e(TAG, "onPublicEvent invalid eventId:" + eventId);
            return;
        }
        TrackerDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ITracker iTracker = TrackerProvider.getTracker();
                if (iTracker != null) {
                    if (TestUtil.isLogSensitiveTestMode()) {
                        LogUtil.d(TAG, "publicEvent:" + event);
                    }
                    // The public event is rebuilt as a SingleEvent with its module id, its event
                    // id, 0 for both numeric arguments and its params, then submitted through the
                    // tracker's onSingleEvent.
                    SingleEvent ev =
                        event.getParams() != null || event.getControl() != null ?
                            new SingleEvent(
                                event.getModuleId(),
                                event.getEventId(), 0, 0, event.getParams()) :
                            new SingleEvent(event.getModuleId(),
                                            event.getEventId(), 0, 0, null);
                    iTracker.onSingleEvent(ev);
                }
            }
        });
    }

    /**
     * 当页面进入前台时调用
     *
     * @param componentName 最好与系统保持一致
     */
    public static void onResume(ComponentName componentName) {
        // Reads the wall and uptime clocks before posting, so the recorded resume time is the
        // moment of this call.
        onResume(componentName, System.currentTimeMillis(), SystemClock.uptimeMillis());
    }

    /**
     * 当页面进入前台时调用
     *
     * @param componentName   最好与系统保持一致
     * @param wallClock       {@link System#currentTimeMillis()}
     * @param uptimeClock     {@link android.os.SystemClock#uptimeMillis()}
     */
    public static void onResume(final ComponentName componentName, final long wallClock, final long uptimeClock) {
        // Same drop rule as onPause: no log, no post.
        if (componentName == null || wallClock <= 0 || uptimeClock <= 0) {
            return;
        }
        TrackerDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    ITracker iTracker = TrackerProvider.getTracker();
                    if (iTracker != null) {
                        iTracker.onResume(componentName, wallClock, uptimeClock);
                    }
                } catch (Throwable tr) {
                    LogUtil.e(TAG, "onResume error " + tr.getMessage());
                }
            }
        });
    }

    /**
     * 上报单次事件
     *
     * @param event 单次事件
     */
    public static void onSingleEvent(final SingleEvent event) {
        if (event == null) {
            LogUtil.e(TAG, "invalid parameters onSingleEvent");
            return;
        }
        String moduleId = event.getModuleId();
        // The default module id is written into the caller's event, so a caller that reuses the
        // object afterwards sees the default.
        if (TextUtils.isEmpty(moduleId)) {
            event.setModuleId(TrackerConfig.getModuleId());
            moduleId = event.getModuleId();
        }
        if (!RuleUtil.isLegalModuleId(moduleId)) {
            LogUtil.e(TAG, "onSingleEvent invalid moduleId:" + moduleId);
            return;
        }
        String eventId = event.getEventId();
        // The module id is checked before the event id. Either failure logs the offending value
        // and returns without posting.
        if (!RuleUtil.isLegalEventId(eventId)) {
            LogUtil.e(TAG, "onSingleEvent invalid eventId:" + eventId);
            return;
        }
        TrackerDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ITracker iTracker = TrackerProvider.getTracker();
                if (iTracker != null) {
                    // The event is logged only in sensitive-log test mode, before it is handed
                    // over.
                    if (TestUtil.isLogSensitiveTestMode()) {
                        LogUtil.d(TAG, "singleEvent:" + event);
                    }
                    iTracker.onSingleEvent(event);
                }
            }
        });
    }

    /**
     * 当需要统计一个事件的开始和结束的时候，可通过该接口来实现。
     *
     * @param event 跟踪事件
     */
    public static void onTraceEvent(final TraceEvent event) {
        if (event == null) {
            LogUtil.e(TAG, "event is null onTraceEvent");
            return;
        }
        // Applies the same module id and event id rules as onSingleEvent, but never logs the event
        // contents.
        String moduleId = event.getModuleId();
        if (TextUtils.isEmpty(moduleId)) {
            event.setModuleId(TrackerConfig.getModuleId());
            moduleId = event.getModuleId();
        }
        if (!RuleUtil.isLegalModuleId(moduleId)) {
            LogUtil.e(TAG, "onTraceEvent invalid moduleId:" + moduleId);
            return;
        }
        String eventId = event.getEventId();
        if (!RuleUtil.isLegalEventId(eventId)) {
            LogUtil.e(TAG, "onTraceEvent invalid eventId:" + eventId);
            return;
        }
        TrackerDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ITracker iTracker = TrackerProvider.getTracker();
                if (iTracker != null) {
                    iTracker.onTraceEvent(event);
                }
            }
        });
    }

    /**
     * 注册一个系统 WebView
     */
    public static void registerWebview(final WebView webView) {
        // Runs synchronously on the caller's thread, without the dispatcher. If TrackerProvider
        // has no tracker yet, the WebView is not registered and nothing retries later.
        ITracker iTracker = TrackerProvider.getTracker();
        if (iTracker != null) {
            iTracker.registerWebview(webView);
        }
    }

    /**
     * 注册一个 v5 内核的 WebView
     */
    public static void registerWebview(final com.vivo.v5.webkit.WebView webView) {
        // This v5-kernel overload calls registerWebView, spelled with a capital V, on the tracker.
        // Like the system overload, it is synchronous and does nothing when there is no tracker.
        ITracker iTracker = TrackerProvider.getTracker();
        if (iTracker != null) {
            iTracker.registerWebView(webView);
        }
    }

    /**
     * 设置用户标签
     */
    public static void setUserTag(String tag) {
        // Bypasses both the dispatcher and TrackerProvider, passing the tag straight to
        // UserTagManager.
        UserTagManager.setUserTag(tag);
    }
}
