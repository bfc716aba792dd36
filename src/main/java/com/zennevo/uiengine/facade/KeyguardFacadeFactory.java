/*
 * Builds keyguard facades. getKeyguardFacade always returns an FtKeyguardFacade whatever type is
 * passed, while getKeyguardFacadeTest returns one only for the two type constants here and null
 * for any other value.
 */
package com.zennevo.uiengine.facade;

import android.content.Context;

import app.util.EngineLog;

public class KeyguardFacadeFactory {

    public final static int LOCK_SCREEN_ONLINE_ZK = -12;
    public final static int LOCK_SCREEN_FUNTOUCH = -13;
    private static final String TAG = "KeyguardFacadeFactory";
    private static final boolean DEBUG = true;

    public static BaseKeyguardFacade getKeyguardFacade(Context context, IKeyguardCallback iKeyguardCallback, int type) {
        EngineLog.info(TAG, "getKeyguardFacade " + LOCK_SCREEN_FUNTOUCH);
        return new FtKeyguardFacade(context, iKeyguardCallback);
    }

    public static BaseKeyguardFacade getKeyguardFacadeTest(Context context, IKeyguardCallback iKeyguardCallback, int type) {
        EngineLog.info(TAG, "getKeyguardFacadeTest " + type);
        // e.g. -13 or -12 gives a facade, 0 gives null.
        if (type == LOCK_SCREEN_FUNTOUCH || type == LOCK_SCREEN_ONLINE_ZK) {
            return new FtKeyguardFacade(context, iKeyguardCallback);
        } else {
            return null;
        }
    }

}
