// Stand-in for the tracker SDK's configuration state (com.vivo.vcodeimpl.TrackerConfigImpl): the
// host application's context and debug mode, set by TrackerConfig.init.
package com.vivo.vcodeimpl;

import android.content.Context;

/**
 * The context is null until init.
 */
public final class TrackerConfigImpl {
    private static final TrackerConfigImpl INSTANCE = new TrackerConfigImpl();
    private volatile Context context;
    private volatile boolean debug;

    private TrackerConfigImpl() {
    }

    public static TrackerConfigImpl getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean debug) {
        this.context = context;
        this.debug = debug;
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebug() {
        return debug;
    }
}
