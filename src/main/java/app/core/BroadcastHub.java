package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import app.util.EngineLog;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared system receiver per tag, counted by register/unregister, that hands each broadcast
 * to the receivers added for the tag. A tag is an action, or a name that maps to several actions
 * ("WifiState", "MobileData"), or a name with no action at all (updaters fed by other means). The
 * last intent of a tag is handed to a receiver added later, so a sticky BATTERY_CHANGED reaches
 * an updater that attaches after registering.
 */
public class BroadcastHub {
    private static final String TAG = "BroadcastHub";

    public interface Receiver {
        void onReceive(Context context, Intent intent, Object extra);
    }

    private static BroadcastHub sInstance;

    private final Context context;
    private final HashMap<String, Channel> channels = new HashMap<>();

    private class Channel extends BroadcastReceiver {
        final String tag;
        final CopyOnWriteArrayList<Receiver> receivers = new CopyOnWriteArrayList<>();
        int refCount;
        boolean registered;
        boolean paused;
        Intent lastIntent;

        Channel(String tag) {
            this.tag = tag;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            lastIntent = intent;
            for (Receiver receiver : receivers) {
                receiver.onReceive(ctx, intent, tag);
            }
        }

        void registerSystem() {
            IntentFilter filter = filterFor(tag);
            if (registered || filter == null || context == null) {
                return;
            }
            registered = true;
            Intent sticky = ReceiverCompat.registerReceiver(context, this, filter);
            if (sticky != null) {
                lastIntent = sticky;
            }
        }

        void unregisterSystem() {
            if (registered) {
                registered = false;
                try {
                    context.unregisterReceiver(this);
                } catch (Exception e) {
                    EngineLog.error(TAG, "unregister " + tag + " fail: " + e);
                }
            }
        }
    }

    private BroadcastHub(Context context) {
        this.context = context;
    }

    /**
     * One hub per application; a new application context (a new process or test) gets a new hub.
     */
    public static synchronized BroadcastHub getInstance(Context context) {
        Context app = context == null || context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (sInstance == null || sInstance.context != app) {
            sInstance = new BroadcastHub(app);
        }
        return sInstance;
    }

    /**
     * The actions behind a tag, or null for a tag with none.
     */
    static IntentFilter filterFor(String tag) {
        IntentFilter filter = new IntentFilter();
        if ("WifiState".equals(tag)) {
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        } else if ("MobileData".equals(tag)) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        } else if (tag.endsWith(".weather.data.change")) {
            // The weather app's change broadcast; the weather also changes with the clock.
            filter.addAction(tag);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        } else if (tag.indexOf('.') > 0) {
            filter.addAction(tag);
        } else {
            return null;
        }
        return filter;
    }

    private synchronized Channel channel(String tag) {
        Channel channel = channels.get(tag);
        if (channel == null) {
            channel = new Channel(tag);
            channels.put(tag, channel);
        }
        return channel;
    }

    /**
     * The first registration of a tag registers its system receiver.
     */
    public synchronized void register(String tag) {
        if (tag == null) {
            return;
        }
        Channel channel = channel(tag);
        channel.refCount++;
        if (!channel.paused) {
            channel.registerSystem();
        }
    }

    public void register(String tag, Receiver receiver) {
        register(tag);
        addReceiver(tag, receiver);
    }

    /**
     * The last unregistration of a tag unregisters its system receiver.
     */
    public synchronized void unregister(String tag) {
        Channel channel = tag == null ? null : channels.get(tag);
        if (channel != null && channel.refCount > 0 && --channel.refCount == 0) {
            channel.unregisterSystem();
            channel.lastIntent = null;
        }
    }

    public void addReceiver(String tag, Receiver receiver) {
        if (tag == null || receiver == null) {
            return;
        }
        Channel channel = channel(tag);
        if (channel.receivers.addIfAbsent(receiver) && channel.lastIntent != null) {
            receiver.onReceive(context, channel.lastIntent, tag);
        }
    }

    public void removeReceiver(String tag, Receiver receiver) {
        Channel channel = tag == null ? null : channels.get(tag);
        if (channel != null) {
            channel.receivers.remove(receiver);
        }
    }

    /**
     * Stops the tag's system receiver but keeps its count, until resume.
     */
    public synchronized void pause(String tag) {
        Channel channel = tag == null ? null : channels.get(tag);
        if (channel != null) {
            channel.paused = true;
            channel.unregisterSystem();
        }
    }

    public void resume(String tag, Receiver receiver) {
        if (tag == null) {
            return;
        }
        synchronized (this) {
            Channel channel = channel(tag);
            channel.paused = false;
            if (channel.refCount > 0) {
                channel.registerSystem();
            }
        }
        addReceiver(tag, receiver);
    }
}
