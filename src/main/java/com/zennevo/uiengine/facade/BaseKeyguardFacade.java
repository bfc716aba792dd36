/*
 * Provides a do-nothing keyguard facade: every lifecycle hook is empty, getKeyguardView returns
 * null, dispatchKeyEvent reports keys as unhandled, and getKeyguardStates hands out the shared
 * bundle. Subclasses override the hooks they need.
 */
package com.zennevo.uiengine.facade;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class BaseKeyguardFacade implements IBaseFacade {

    protected IKeyguardCallback mCallback;
    protected Context mContext;
    /**
     * Created eagerly, so a fresh facade returns an empty bundle rather than null from
     * getKeyguardStates.
     */
    protected Bundle mBundle = new Bundle();


    public BaseKeyguardFacade() {
    }

    public BaseKeyguardFacade(Context context, IKeyguardCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void cleanUp() {
    }

    public Bundle getKeyguardStates() {
        return mBundle;
    }

    public View getKeyguardView(String request) {
        return null;
    }

    public void onKeyguardInfoChange(Bundle bundle) {
    }

    public void onKeyguardVisibilityChanged(boolean visible) {
    }

    public void onPause() {
    }


    public void onReset(boolean hasInteractive) {
    }

    public void onResume() {
    }


    public void onScreenTurnedOff() {
    }

    public void onScreenTurnedOn() {
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return false;
    }
}
