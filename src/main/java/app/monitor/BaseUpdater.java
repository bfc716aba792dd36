/*
 * Base for updaters that attach to the shared BroadcastHub under one tag. start and stop register
 * or unregister the tag with the hub, while pause and resume remove or add this object as a
 * receiver for that tag. The hub's onReceive calls go straight to onBroadcast, which subclasses
 * override along with onTick; both defaults do nothing.
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;

import app.core.BroadcastHub;

public abstract class BaseUpdater implements BroadcastHub.Receiver {
    private String tag;
    protected BroadcastHub registry;

    public BaseUpdater(String tag, Context context) {
        this.tag = tag;
        this.registry = BroadcastHub.getInstance(context);
    }

    public void start() {
        registry.register(tag);
    }

    public void stop() {
        registry.unregister(tag);
    }

    public void pause() {
        registry.removeReceiver(tag, this);
    }

    public void resume() {
        registry.addReceiver(tag, this);
    }

    /**
     * The hub calls onReceive; updaters override onBroadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent, Object obj) {
        onBroadcast(context, intent, obj);
    }

    public void onBroadcast(Context context, Intent intent, Object obj) {
    }

    public void onTick(long v) {
    }
}
