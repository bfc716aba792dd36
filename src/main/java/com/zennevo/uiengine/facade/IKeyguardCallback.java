/*
 * Carries keyguard state changes to the host: the first argument is one of these codes, and a
 * payload may follow.
 */
package com.zennevo.uiengine.facade;

public interface IKeyguardCallback {
    public final static int STATE_UNLOCK = 0;
    public final static int STATE_START_ACTIVITY = 1;
    public final static int STATE_EXTRA_CHANGE = 2;
    public final static int STATE_LISTEN_GAME_PAD_EVENT = 3;
    public final static int STATE_FACE_UNLOCK_COLOR = 4;

    public void onKeyguardStateChange(Object... args);

}
