/*
 * Launches an app or activity described by a TaskIntent parsed from the element. activate turns
 * the TaskIntent into an Intent; until that happens, perform falls back to the package's launcher
 * intent. Once an Intent is ready, four package and class pairs given by TaskIntent constants are
 * sent to QuickPayManager on the handler from HandlerThreadHolder instead of being launched, and
 * any other Intent goes to host.launchIntent. cancel suspends perform until attach or detach
 * clears the flag.
 */
package command;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;
import app.intent.rule.QuickPayManager;
import app.intent.rule.TaskIntent;
import app.util.EngineLog;
import app.util.HandlerThreadHolder;

/**
 * 意图command
 */
public class IntentCommand extends Command {
    /**
     * Set by cancel and cleared by attach and detach; while it is set, perform only logs.
     */
    private boolean suspended = false;
    /**
     * 封装了task信息的Intent
     */
    private Intent intent;
    /**
     * 意图信息转意图
     */
    private TaskIntent intentInfo;

    public IntentCommand(EngineWidgetRoot host, Element element) {
        super(host);
        this.intentInfo = TaskIntent.parseElement(element);
    }

    @Override
    protected void perform() {
        // intentInfo is read before any check, so perform relies on parseElement having returned
        // an object.
        EngineLog.info("IntentCommand", "doPerform"  + " packageName:" + intentInfo.packageName + ", className:" + intentInfo.className);
        if (!suspended) {
            // No Intent yet means activate has not run. The launch then needs a non-empty package
            // name and a launcher intent from the package manager; without either, nothing
            // happens.
            if (intent == null) {
                String packageName = intentInfo.packageName;
                EngineLog.info("IntentCommand","exception packageName:"+packageName);
                if (!TextUtils.isEmpty(packageName)) {
                    Intent intent = host.getEngineContext().getPackageManager().getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        // The TaskIntent flags are added on top of those the launcher intent
                        // already carries.
                        intent.addFlags(intentInfo.flags);
                        host.launchIntent(intent);
                    }
                }
            } else {
                //适配微信、支付宝付款码支付
                try {
                    String packageName = intentInfo.packageName;
                    String className = intentInfo.className;
                    EngineLog.info("IntentCommand", "packageName:" + packageName + ",className:" + className);
                    if (TextUtils.equals(TaskIntent.WECHAT_PACKAGE, packageName) && TextUtils.equals(TaskIntent.WECHAT_SCAN_ACTIVITY, className))  {
                        // Each special pair posts a QuickPayManager.startFunction call with its
                        // own code; any exception there is only logged, and the Intent itself is
                        // never launched.
                        HandlerThreadHolder.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    QuickPayManager.getInstance(host.getAppContext()).startFunction(5, false);
                                } catch (Exception e) {
                                    EngineLog.error("IntentCommand", "start pay service error : " + e);
                                }
                            }
                        });
                    } else if (TextUtils.equals(TaskIntent.WECHAT_PACKAGE, packageName) && TextUtils.equals(TaskIntent.WECHAT_COIN_PURSE_ACTIVITY, className)) {
                        HandlerThreadHolder.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    QuickPayManager.getInstance(host.getAppContext()).startFunction(-10, false);
                                } catch (Exception e) {
                                    EngineLog.error("IntentCommand", "start pay service error : " + e);
                                }
                            }
                        });
                    } else if (TextUtils.equals(TaskIntent.ALIPAY_PACKAGE, packageName) && TextUtils.equals(TaskIntent.ALIPAY_SCAN_ACTIVITY, className)) {
                        HandlerThreadHolder.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    QuickPayManager.getInstance(host.getAppContext()).startFunction(10, false);
                                } catch (Exception e) {
                                    EngineLog.error("IntentCommand", "start pay service error : " + e);
                                }
                            }
                        });
                    } else if (TextUtils.equals(TaskIntent.ALIPAY_PACKAGE, packageName) && TextUtils.equals(TaskIntent.ALIPAY_FAST_START_ACTIVITY, className)) {
                        HandlerThreadHolder.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //走快速启动
                                    QuickPayManager.getInstance(host.getAppContext()).startFunction(-5,false);
                                } catch (Exception e) {
                                    EngineLog.error("IntentCommand", "start pay service error : " + e);
                                }
                            }
                        });
                    } else {
                        host.launchIntent(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    //没有可启动的activity时改发广播
                    if (intentInfo != null) {
                        // When launchIntent throws ActivityNotFoundException, a broadcast carrying
                        // the TaskIntent action is sent instead.
                        String action = intentInfo.action;
                        host.getEngineContext().sendBroadcast(new Intent(action));
                    } else {
                        host.getEngineContext().sendBroadcast(intent);
                    }
                }
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        this.suspended = true;
    }

    /**
     * Overrides the base without calling it and rebuilds the Intent from the TaskIntent on each
     * activation.
     */
    @Override
    public void activate() {
        if (this.intentInfo != null) {
            this.intent = this.intentInfo.toIntent(this.host);
        }
    }

    @Override
    public void attach() {
        // Clears the suspended flag only; the base attach is not called.
        this.suspended = false;
    }

    @Override
    public void detach() {
        super.detach();
        this.suspended = false;
    }
}
