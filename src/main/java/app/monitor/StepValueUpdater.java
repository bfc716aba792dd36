/*
 * Polls today's step count from a StepQueryManager and writes it to the steps_value variable,
 * using the shared handler from HandlerThreadHolder. resume starts polling only when a layout uses
 * steps_value, and pause stops it. startUpdates posts updateRunnable at once, and each successful
 * updateSteps posts it again 2000 ms later. The chain runs until stopUpdates is called or a query
 * fails.
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.vivo.datashare.sport.query.StepQueryManager;
import com.vivo.datashare.sport.query.stepImpl.IStepProvider;

import app.core.EngineWidgetRoot;
import app.util.HandlerThreadHolder;
import app.util.EngineLog;
import app.data.DataVariable;

public class StepValueUpdater extends BaseUpdater {
    private EngineWidgetRoot host;
    private DataVariable stepVar;
    private IStepProvider stepProvider;
    private Handler handler;
    private int curStepCount = 0;
    /**
     * Cleared by stopUpdates; updateRunnable checks it and does nothing while it is false.
     */
    private boolean running = true;

    private Runnable updateRunnable = new Runnable() {
        public void run() {
            if (isRunning()) {
                EngineLog.debug("StepValueUpdate", "mScheduleUpdateRunnable run");
                updateSteps();
            }
        }
    };

    public StepValueUpdater(EngineWidgetRoot host) {
        super("StepValueUpdate", host.getEngineContext());
        this.host = host;
        stepVar = new DataVariable("steps_value", host.getVariables());
        stepProvider = new StepQueryManager(host.getEngineContext());
        handler = HandlerThreadHolder.getHandler();
    }

    @Override
    public void onBroadcast(Context context, Intent intent, Object obj) {
    }

    @Override
    public void pause() {
        super.pause();
        stopUpdates();
    }

    @Override
    public void resume() {
        super.resume();
        if (!host.getVariables().isVariableUsed("steps_value")) {
            EngineLog.debug("StepValueUpdate", "resume not used VAR_STEP_VALUES");
            return;
        }
        startUpdates();
    }

    private boolean isRunning() {
        return running;
    }

    public void startUpdates() {
        running = true;
        handler.postDelayed(updateRunnable, 0L);
    }

    public void stopUpdates() {
        running = false;
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * A thrown query or a negative count returns before the next run is posted, which ends polling
     * until startUpdates is called again.
     */
    private void updateSteps() {
        try {
            curStepCount = stepProvider.queryTodayStep();
            EngineLog.info("StepValueUpdate", "handleUpdateSteps: " + curStepCount);
        } catch (Exception ex) {
            EngineLog.warning("StepValueUpdate", "exception when queryTodayStep! " + ex.getMessage());
            return;
        }
        if (curStepCount < 0) {
            EngineLog.warning("StepValueUpdate", " illegal CurStepCount = " + curStepCount);
            return;
        }
        EngineLog.debug("StepValueUpdate", "update step success. mCurStepCount = " + curStepCount);
        if (stepVar != null) {
            stepVar.setValue(curStepCount);
        } else {
            EngineLog.warning("StepValueUpdate", "mStepValues is null!");
        }
        // The next poll is scheduled only after a successful write, so a failed query leaves
        // nothing pending.
        handler.postDelayed(updateRunnable, 2000L);
    }
}
