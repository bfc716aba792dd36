/*
 * Turns content-change notifications into step callbacks for a single listener. Each change, and
 * each listener registration, posts one shared runnable to the handler. When it runs, the runnable
 * queries today's count through this observer's own StepQueryManager and passes it to the
 * listener. release cancels queued runs and clears the listener.
 */
package com.vivo.datashare.sport.query;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.vivo.datashare.sport.query.stepImpl.OnStepChangeListener;

class StepContentObserver extends ContentObserver {

    /**
     * There is one listener slot: a later registerListener replaces the current listener and
     * release clears it.
     */
    private OnStepChangeListener listener = null;
    private Context context;
    private StepQueryManager queryManager;
    private Handler handler;
    private Runnable refreshRunnable;

    public StepContentObserver(Context context, Handler handler) {
        super(handler);
        this.handler = handler;
        this.context = context;
        queryManager = new StepQueryManager(context);
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, not when it is posted, so a run
                // queued before release delivers nothing.
                if (listener != null && queryManager != null) {
                    int todayStep = queryManager.queryTodayStep();
                    listener.onTodayStepChange(todayStep);
                }
            }
        };
    }

    protected void registerListener(OnStepChangeListener listener) {
        this.listener = listener;
        if (this.listener != null && handler != null) {
            // Posting here gives a new listener the current count without waiting for a content
            // change.
            handler.post(refreshRunnable);
        }
    }

    public void release() {
        if (handler != null && refreshRunnable != null) {
            // After this, onChange can still post, but the null listener makes every later run a
            // no-op.
            handler.removeCallbacks(refreshRunnable);
        }
        listener = null;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (handler != null) {
            // Handler.post does not merge duplicates, so a burst of notifications queues one query
            // per notification.
            handler.post(refreshRunnable);
        }
    }
}
