/*
 * Implements IStepObserver by attaching a StepContentObserver to the content resolver for
 * StepQueryManager.STEP_URI. Registration first hands the listener to the inner observer, which
 * immediately posts a query for today's count, and then subscribes it to the URI. Unregistering
 * unsubscribes it and releases it. The inner observer object is kept, so register and unregister
 * can alternate.
 */
package com.vivo.datashare.sport.query;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.vivo.datashare.sport.query.stepImpl.IStepObserver;
import com.vivo.datashare.sport.query.stepImpl.OnStepChangeListener;

public class StepObserver implements IStepObserver {

    private static final String TAG = "StepObserver";
    private StepContentObserver mStepContentObserver;
    private Context mContext;

    public StepObserver(Context context, Handler handler) {
        mContext = context;
        mStepContentObserver = new StepContentObserver(context, handler);
    }

    @Override
    public boolean registerStepChange(OnStepChangeListener listener) {
        Log.d(TAG, "registerStepChange");
        if (mStepContentObserver == null) {
            Log.e(TAG, "registerStepChange fail, reason : has destory");
            return false;
        }
        // The listener is attached, and its first refresh posted, before resolver registration. A
        // listener therefore still receives the initial count when registration then throws and
        // false is returned.
        mStepContentObserver.registerListener(listener);
        try {
            // 注册内容观察者
            mContext.getContentResolver().registerContentObserver(StepQueryManager.STEP_URI, false,
                    mStepContentObserver);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void unRegisterStepChange() {
        Log.d(TAG, "unRegisterStepChange");
        if (mStepContentObserver != null) {
            if (mContext != null) {
                // Unsubscribing first stops new change posts before release removes the ones
                // already queued.
                mContext.getContentResolver().unregisterContentObserver(mStepContentObserver);
            }
            mStepContentObserver.release();
        }
    }

}
