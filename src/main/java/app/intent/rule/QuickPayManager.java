/*
 * Starts a function of an external payment service, choosing the route by the service's installed
 * version code, which is read once at construction. For version codes of 2000 and above,
 * startFunction binds to the service if no service Messenger exists. On connection it sends a
 * handshake with what 2000 and a reply Messenger, and the callback then sends the function Bundle.
 * A reply with what 2000 makes ReplyHandler unbind. Older versions get a started service carrying
 * the same extras, followed by release.
 */
package app.intent.rule;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.util.EngineLog;

/**
 * QuickPay 服务连接管理
 */
public class QuickPayManager {

    private static volatile QuickPayManager instance;

    private volatile Handler handler = new ReplyHandler();
    private Context context;
    /**
     * Static, so a binding made by one instance is seen by later instances, and connect and
     * startFunction skip binding while it is set.
     */
    private volatile static Messenger replyMessenger;
    private volatile static Messenger serviceMessenger;
    private volatile ServiceConnection serviceConnection = null;
    /**
     * 0 when the package is missing or its info cannot be read, which sends startFunction down the
     * started-service path.
     */
    private int versionCode;

    private QuickPayManager(Context context) {
        this.context = context;
        this.versionCode = getVersionCode(context);
    }

    private void connect(final ConnectCallback callback) {
        // On this early return the callback is not run, so callers must check serviceMessenger
        // themselves, as startFunction does.
        if (serviceMessenger != null) {
            EngineLog.debug("Quickpay" +
                    "Manager", "Already connect to QuickPay.");
            return;
        }
        EngineLog.info("QuickpayManager", "ConnectService: ");
        final Intent intent = new Intent();
        intent.setPackage("com.vivo.quickpay");
        intent.setClassName("com.vivo.quickpay", "com.vivo.quickpay.fingerkey.QuickPayService");
        // With no context nothing is bound and the callback never runs.
        if (context != null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    EngineLog.error("QuickpayManager", "onServiceConnected: ," + service);
                    serviceMessenger = new Messenger(service);
                    replyMessenger = new Messenger(handler);
                    Message msg = Message.obtain();
                    msg.what = 2000;
                    msg.replyTo = replyMessenger;
                    try {
                        // The handshake carrying the reply Messenger is sent before the callback
                        // runs; a send failure is only logged and the callback still runs.
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        EngineLog.error("QuickpayManager", "onServiceConnected, send msg exception, " + e);
                    }
                    if (callback != null) {
                        callback.onConnected();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    EngineLog.info("QuickpayManager", "onServiceDisconnected: ");
                    serviceMessenger = null;
                    replyMessenger = null;
                }
            };
            try {
                boolean isBindOk;
                // BIND_AUTO_CREATE creates the service if it is not running. A false result and an
                // exception both lead to unbind, which does nothing unless serviceMessenger is
                // already set.
                isBindOk = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                if (!isBindOk) {
                    EngineLog.error("QuickpayManager"
                            , "bindService Fail, (No QuickPay Service / No Permission to Connect)");
                    unbind();
                }
            } catch (Exception e) {
                EngineLog.error("QuickpayManager"
                        , "bindService Fail, (No QuickPay Service / No Permission to Connect) "
                                + e);
                unbind();
            }
        }
    }

    /**
     * Builds a new instance on every call, replaces the static field and re-reads the version code
     * each time.
     */
    public static QuickPayManager getInstance(Context context) {
        instance = new QuickPayManager(context);
        return instance;
    }

    private int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.vivo.quickpay", 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            EngineLog.error("QuickpayManager"
                    , "getVersionCode error, " + e);
            return 0;
        }
    }

    /**
     * Drops the handler and context, after which startFunction returns early on this instance; it
     * unbinds first only if still connected.
     */
    private void release() {
        EngineLog.debug("QuickpayManager", "release");
        // unbind clears serviceMessenger before calling release, so when release is reached from
        // unbind this check finds it null and the two methods stop there.
        if (serviceMessenger != null) {
            unbind();
            serviceMessenger = null;
        }
        handler = null;
        if (context != null) {
            context = null;
        }
    }

    private void sendFunctionMessage(final int functionId, final boolean startDoubleApp) {
        EngineLog.debug("QuickpayManager", "sendFunctionMessageToService() called with: " +
                "functionId = [" + functionId + "], startDoubleApp = [" + startDoubleApp + "]");

        Bundle bundle = new Bundle();
        bundle.putString("actionName", "startServiceWithFunctionId");
        bundle.putInt("functionId", functionId);
        bundle.putBoolean("startDoubleApp", startDoubleApp);
        Message message = Message.obtain();
        message.setData(bundle);
        try {
            // Called only after startFunction found serviceMessenger non-null, or from
            // onConnected, which runs after onServiceConnected assigned it.
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            EngineLog.error("QuickpayManager", "sendFunctionMessageToService error, " + e);
            unbind();
        }
    }

    private void unbind() {
        EngineLog.info("QuickpayManager", "unBind: ");
        // Only a connected state closes the binding, clears the static Messengers and releases
        // this instance; otherwise the method only logs.
        if (serviceMessenger != null) {
            if (context != null) {
                EngineLog.info("QuickpayManager", "unBindService: ");
                try {
                    context.unbindService(serviceConnection);
                } catch (Exception e) {
                    EngineLog.error("QuickpayManager", "unBind: Fail, Maybe have not Connnected to Remote Service.");
                }
            }
            serviceConnection = null;
            serviceMessenger = null;
            replyMessenger = null;
            release();
        }
    }

    /**
     * Binding completes asynchronously, so on the bind path the function message may be sent after
     * this method has returned.
     */
    public synchronized void startFunction(final int functionId, final boolean startDoubleApp) {
        if (context == null) {
            EngineLog.error("QuickpayManager", "startFunction: Context is Null, Return.");
            return;
        }
        EngineLog.info("QuickpayManager", "startFunction: QuickPay Version Code.[" + versionCode + "]");
        // 新版本通过绑定服务发送消息，旧版本直接启动服务
        if (versionCode >= 2000) {
            EngineLog.debug("QuickpayManager", "startFunction: [bindService]");
            if (serviceMessenger == null) {
                connect(new ConnectCallback() {
                    @Override
                    public void onConnected() {
                        sendFunctionMessage(functionId, startDoubleApp);
                    }
                });
            } else {
                sendFunctionMessage(functionId, startDoubleApp);
            }
        } else {
            Intent intent = new Intent();
            intent.setPackage("com.vivo.quickpay");
            intent.setClassName("com.vivo.quickpay",
                    "com.vivo.quickpay.fingerkey.QuickPayService");
            intent.putExtra("actionName", "startServiceWithFunctionId");
            // On this path functionId goes out as a String extra, while the bound path puts it
            // into the Bundle as an int.
            intent.putExtra("functionId", String.valueOf(functionId));
            intent.putExtra("startDoubleApp", startDoubleApp);
            // On API level P and above the service is started as a foreground service; below that
            // startService is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                EngineLog.debug("QuickpayManager", "startFunction: [startForeground]");
                context.startForegroundService(intent);
            } else {
                EngineLog.debug("QuickpayManager", "startFunction: [startService]");
                context.startService(intent);
            }
            // After starting, the instance releases its context and handler, so later calls on it
            // return early.
            release();
        }
    }

    interface ConnectCallback {
        void onConnected();
    }

    class ReplyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            EngineLog.error("QuickpayManager", "handleMessage: " + msg.what);
            // Only a reply with what 2000, the same code the handshake uses, ends the binding;
            // other replies are logged and ignored.
            if (msg.what == 2000) {
                unbind();
            }
        }
    }

}
