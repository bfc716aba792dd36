/*
 * Adapts keyguard host calls onto the engine. On a tablet a PadRootController owns the widgets;
 * otherwise a single EngineWidgetRoot does. getKeyguardView creates whichever applies, and later
 * lifecycle, visibility, reset and info calls go to whichever of the two is non-null. Engine
 * requests (unlock, start activity, face unlock color, game pad listening) return to the host
 * through the callback as a state code plus an optional payload. cleanUp releases both and clears
 * the state bundle, leaving later calls nothing to forward to.
 */
package com.zennevo.uiengine.facade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;

import com.zennevo.uiengine.resourceloader.ThemeHelper;

import app.analytics.AnalyticsReporter;

import app.core.EngineWidgetRoot;
import app.core.PadRootController;
import app.util.DeviceUtils;
import app.util.EngineUtils;
import app.util.EngineLog;
import app.util.HandlerThreadHolder;
import app.util.ThemeTracker;
import app.util.VCodeHelper;

public class FtKeyguardFacade extends BaseKeyguardFacade {

    private static final String TAG = "FtKeyguardFacade";
    /**
     * Separate from the inherited mContext; only the two-argument constructor sets it, so with the
     * no-argument constructor it and the callback stay null.
     */
    private Context mContext;
    private EngineWidgetRoot mKeyguardRoot;
    private PadRootController mPadRootController;
    private PowerManager mPowerManager;

    public FtKeyguardFacade() {
        super();
    }

    public FtKeyguardFacade(Context context, IKeyguardCallback iKeyguardCallback) {
        super(context, iKeyguardCallback);
        this.mContext = context;
        init();
    }

    private synchronized EngineWidgetRoot getKeyguardRoot(String request) {
        // Built once and cached, so later calls return the cached root and ignore a different
        // request. If the manifest is not ready the field is reset to null, and the next call
        // builds again instead of reusing an unstarted root. The method is synchronized so two
        // callers cannot both build one.
        if (mKeyguardRoot == null) {
            mKeyguardRoot = new EngineWidgetRoot(mContext, request, this, false, false);
            if (mKeyguardRoot.applyManifestIfReady())
                mKeyguardRoot.startWidget();
            else
                mKeyguardRoot = null;
        }
        return mKeyguardRoot;
    }

    private PowerManager getPowerManager() {
        // Looked up lazily from the application context; on failure the field stays null and the
        // next call tries again.
        if (mPowerManager == null) {
            try {
                mPowerManager = (PowerManager) mContext.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            } catch (Exception e) {
                EngineLog.errorWithThrowable(TAG, "getPowerManager: ", e);
            }
        }
        return mPowerManager;
    }

    private void init() {
        // The engine version is read once and used both as the log suffix and as the analytics
        // value. VCode setup is posted rather than run here, so the constructor does not wait for
        // it.
        String currentEngineVersion = EngineUtils.getEngineVersion(mContext);
        EngineLog.setLogSuffix(currentEngineVersion);
        // initialize vcode.
        HandlerThreadHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                VCodeHelper.initVCode(mContext);
            }
        });
        AnalyticsReporter.reportEngineVersion(currentEngineVersion);
    }

    private boolean isDeviceInteractive(Context context) {
        // Defaults to true: a null context, or any exception from the lookup (including a null
        // PowerManager), reports the device as interactive.
        boolean ret = true;
        if (context == null) {
            return true;
        }
        try {
            ret = getPowerManager().isInteractive();
        } catch (Exception e) {
            EngineLog.errorWithThrowable(TAG, "isDeviceInteractive: ", e);
        }
        EngineLog.info(TAG, "isDeviceInteractive: " + ret);
        return ret;
    }

    @Override
    public void cleanUp() {
        EngineLog.info(TAG, "======cleanUp======");
        try {
            // Reported before the root is released, and called even when the root is null.
            ThemeTracker.reportApplyTime(mKeyguardRoot);
            // After this, getKeyguardStates returns null and onResourceLoaded returns at once.
            mBundle = null;
            if (mKeyguardRoot != null) {
                mKeyguardRoot.release();
                mKeyguardRoot = null;
            }
            if (mPadRootController != null) {
                mPadRootController.releaseWidgets();
                mPadRootController = null;
            }
            System.gc();
        } catch (Exception e) {
            EngineLog.errorWithThrowable(TAG, "cleanUp", e);
        }
    }

    @Override
    public Bundle getKeyguardStates() {
        return mBundle;
    }

    @Override
    public View getKeyguardView(String request) {
        try {
            EngineLog.info(TAG, "getEngineView, path:  " + request);
            ThemeHelper.getInstance().loadThemeName();
            // Tablets get a new PadRootController on every call, while phones reuse the cached
            // root from getKeyguardRoot.
            if (DeviceUtils.isTablet()) {
                mPadRootController = new PadRootController(mContext, request, this);
                if (mPadRootController.prepareWidgets()) {
                    return mPadRootController.createView();
                } else {
                    EngineLog.info(TAG, "getEngineView, null PadRootController");
                    return null;
                }
            } else {
                mKeyguardRoot = getKeyguardRoot(request);
                if (mKeyguardRoot != null) {
                    return mKeyguardRoot.getView();
                } else {
                    EngineLog.info(TAG, "getEngineView, null KeyguardRoot");
                    return null;
                }
            }

        } catch (Exception e) {
            // On any exception the text is sent to ThemeTracker as both an error and a usage
            // record, and null is returned, the same result as a failed setup.
            String tip = "getEngineView fail!" + e.toString();
            EngineLog.errorWithThrowable(TAG, "getKeyguardView ", e);
            ThemeTracker.reportError(tip);
            ThemeTracker.reportUsage(tip);
            return null;
        }
    }

    public void keyguardDone() {
        // With no callback, as after the no-argument constructor, these notifications are dropped.
        // keyguardDone sends only the state code, while the other senders add one payload.
        if (mCallback != null) {
            EngineLog.info(TAG, "keyguardDone");
            mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_UNLOCK);
        }
    }

    public void notifyFaceUnlockColor(String color) {
        if (mCallback != null) {
            EngineLog.info(TAG, "notifyFaceUnlockColor: " + color);
            mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_FACE_UNLOCK_COLOR, color);
        }
    }

    public void notifyListenGamePadEvent(boolean listen) {
        if (mCallback != null) {
            EngineLog.info(TAG, "notifyListenGamePadEvent: " + listen);
            mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_LISTEN_GAME_PAD_EVENT, listen);
        }
    }

    @Override
    public void onKeyguardInfoChange(Bundle info) {
        try {
            // The flags are checked in order: pre_hide_keyguard wins over reset_pre_hide, and only
            // a bundle with neither flag is forwarded. For example, a bundle with both set to true
            // runs only preHideKeyguard. A null bundle throws, and the catch logs it.
            if (info.getBoolean("pre_hide_keyguard", false)) {
                preHideKeyguard();
            } else if (info.getBoolean("reset_pre_hide", false)) {
                resetPreHide();
            } else {
                if (mKeyguardRoot != null) {
                    mKeyguardRoot.onKeyguardInfoChange(info);
                }
                if (mPadRootController != null) {
                    mPadRootController.restoreState(info);
                }
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable(TAG, "onKeyguardInfoChange", e);
        }

    }

    @Override
    public void onKeyguardVisibilityChanged(boolean showing) {
        try {
            super.onKeyguardVisibilityChanged(showing);
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onKeyguardVisibilityChanged(showing);
            }
            if (mPadRootController != null) {
                mPadRootController.setVisible(showing);
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable(TAG, "onKeyguardVisibilityChanged", e);
        }
    }

    @Override
    public void onPause() {
        try {
            EngineLog.info(TAG, "======onPause======");
            if (mKeyguardRoot != null) {
                mKeyguardRoot.pauseAll();
            }
            // For pad
            if (mPadRootController != null) {
                mPadRootController.onPause();
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable(TAG, "onPause", e);
        }
    }

    @Override
    public void onReset(boolean isInteractive) {
        try {
            super.onReset(isInteractive);
            EngineLog.info(TAG, "onReset " + isInteractive);
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onReset(isInteractive);
            }
            if (mPadRootController != null) {
                mPadRootController.setInteractive(isInteractive);
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable(TAG, "onReset", e);
        }
    }

    public void onResourceLoaded() {
        // Needs a root or a pad controller, and a bundle. After cleanUp this is a no-op.
        if ((mKeyguardRoot == null && mPadRootController == null) || mBundle == null)
            return;
        EngineLog.info(TAG, "onResourceLoaded");
        // Stays 0 when no widget root is available, e.g. a pad controller with neither orientation
        // loaded.
        int notification = 0;
        if (mPadRootController != null) {
            EngineWidgetRoot widgetRoot = mPadRootController.getLandWidget();
            if (widgetRoot != null) {
                notification = (int) widgetRoot.evaluateExpression("notification");
            }
            widgetRoot = mPadRootController.getPortraitWidget();
            if (widgetRoot != null) {
                // When both orientations exist, the portrait value overwrites the landscape one;
                // e.g. landscape 3 and portrait 5 store 5.
                notification = (int) widgetRoot.evaluateExpression("notification");
            }
        } else {
            // Reached only when the pad controller is null, so the guard above ensures
            // mKeyguardRoot is set.
            notification = (int) mKeyguardRoot.evaluateExpression("notification");
        }
        mBundle.putInt("notification", notification);
    }

    @Override
    public void onResume() {
        try {
            EngineLog.info(TAG, "======onResume======");
            // A non-interactive screen returns before either root is resumed.
            if (!isDeviceInteractive(mContext)) {
                EngineLog.error(TAG, "onResume ,but screen is not interactive");
                return;
            }
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onResume();
            }
            if (mPadRootController != null) {
                mPadRootController.onResume();
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable(TAG, "onResume ", e);
        }
    }

    @Override
    public void onScreenTurnedOff() {
        EngineLog.info(TAG, "======onScreenTurnedOff======");
        try {
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onScreenTurnedOff();
            }
            // For the pad controller, screen off maps to onStop and screen on maps to onStart.
            if (mPadRootController != null) {
                mPadRootController.onStop();
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable(TAG, "onScreenTurnedOff", e);
        }
    }

    @Override
    public void onScreenTurnedOn() {
        EngineLog.info(TAG, "======onScreenTurnedOn======");
        try {
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onScreenTurnedOn();
            }
            if (mPadRootController != null) {
                mPadRootController.onStart();
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable(TAG, "onScreenTurnedOn", e);
        }
    }

    /**
     * Reached from onKeyguardInfoChange or directly. On a pad this maps to onDestroy, while
     * resetPreHide maps to onDetach.
     */
    public void preHideKeyguard() {
        if (mKeyguardRoot != null) {
            mKeyguardRoot.preHideKeyguard();
        }
        if (mPadRootController != null) {
            mPadRootController.onDestroy();
        }
    }

    public void resetPreHide() {
        if (mKeyguardRoot != null) {
            mKeyguardRoot.resetPreHide();
        }
        if (mPadRootController != null) {
            mPadRootController.onDetach();
        }
    }

    /**
     * The intent goes to the host as the payload of STATE_START_ACTIVITY; nothing is started here.
     */
    public void startActivity(Intent intent) {
        if (mCallback != null) {
            EngineLog.info(TAG, "startActivity " + intent);
            mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_START_ACTIVITY, intent);
        }
    }

}
