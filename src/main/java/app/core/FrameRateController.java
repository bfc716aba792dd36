/*
 * Decides how often frames are drawn. The target rate is the one from the token manager
 * frameStates, capped by an optional variable-framerate curve from the manifest, and read as 0
 * while busy is set. Battery states pick one of four manifest rates and push it through a token of
 * their own. markFrameStart and markFrameEnd bracket a frame, and isFrameReady and
 * getNextFrameDelay compare them with the interval derived from the rate.
 */
package app.core;

import android.os.SystemClock;

import java.util.ArrayList;

import org.w3c.dom.Element;

import app.ui.FramerateController;
import app.util.EngineUtils;

public class FrameRateController {
    private final FramerateManager frameStates = new FramerateManager();
    private long lastFrameEnd;
    private long lastFrameStart;
    /**
     * Last rate seen by frameRateChanged.
     */
    private float lastRate;
    private final BatteryRateTable batteryRates;
    private final ArrayList<FramerateController> frameListeners = new ArrayList<>();
    private VariableFramerate variableFramerate;
    /**
     * Set from EngineWidgetRoot.dispatchFrame; while it is true, getFrameRate returns 0.
     */
    public boolean busy;

    private class BatteryRateTable {
        private String lastState;
        private float fullRate;
        private float currentRate;
        private float lowRate;
        private float chargingRate;
        private float normalRate = 0f;
        /**
         * Created through the outer class in a field initializer, which works because frameStates
         * is initialized before the constructor body builds this table.
         */
        private final FramerateManager.FramerateToken rateHolder = createFramerateToken(toString());

        public BatteryRateTable() {
        }

        /**
         * Missing battery rates fall back to frameRate, so with frameRate 30 and no
         * frameRateBatteryLow, lowRate is 30.
         */
        public void loadRates(final Element element) {
            this.normalRate = EngineUtils.getFloatAttribute(element, "frameRate", 0.0f);
            this.lowRate = EngineUtils.getFloatAttribute(element, "frameRateBatteryLow", this.normalRate);
            this.fullRate = EngineUtils.getFloatAttribute(element, "frameRateBatteryFull", this.normalRate);
            this.chargingRate = EngineUtils.getFloatAttribute(element, "frameRateCharging", this.normalRate);
        }

        public boolean selectRate(final String state) {
            if ("BatteryFull".equals(state)) {
                this.currentRate = this.fullRate;
            } else if ("Charging".equals(state)) {
                this.currentRate = this.chargingRate;
            } else if ("BatteryLow".equals(state)) {
                this.currentRate = this.lowRate;
            } else if ("Normal".equals(state)) {
                this.currentRate = this.normalRate;
            }
            // An unknown state leaves currentRate unchanged. The token is updated only when state
            // differs from the last one, compared by reference.
            if (state == this.lastState) {
                return false;
            }
            this.lastState = state;
            this.rateHolder.setFramerate(this.currentRate);
            return true;
        }
    }

    public FrameRateController() {
        this.batteryRates = new BatteryRateTable();
    }

    /**
     * Returns Long.MAX_VALUE with no listeners, so then the rate interval alone decides.
     */
    private long minFrameDelay(final long frameStart) {
        long min = Long.MAX_VALUE;
        for (final FramerateController framerateController : this.frameListeners) {
            final long delay = framerateController.getNextDelay(frameStart);
            if (delay < min) {
                min = delay;
            }
        }
        return min;
    }

    private long computeFrameInterval() {
        final float frameRate = this.getFrameRate();
        // At 30 fps the interval is 33 ms; a rate of 0 means no timed frames.
        return (long) ((frameRate == 0.0f) ? Long.MAX_VALUE : (1000.0f / frameRate));
    }

    private float computeFrameRate() {
        if (this.variableFramerate == null) {
            return this.frameStates.getFramerate();
        }
        // With the curve at 20 and the tokens at 60, 20 is used.
        return Math.min(this.variableFramerate.getCurrentFrameRate(), this.frameStates.getFramerate());
    }

    public void addFrameListener(final FramerateController framerateController) {
        this.frameListeners.add(framerateController);
    }

    public long getNextFrameDelay() {
        return Math.min(this.computeFrameInterval(), this.minFrameDelay(this.lastFrameStart));
    }

    public FramerateManager.FramerateToken createFramerateToken(final String name) {
        return this.frameStates.createToken(name);
    }

    public long markFrameStart() {
        return this.lastFrameStart = SystemClock.elapsedRealtime();
    }

    public float getFrameRate() {
        if (this.busy) {
            return 0.0f;
        }
        return this.computeFrameRate();
    }

    public void loadStateConfig(final Element element) {
        this.batteryRates.loadRates(element);
    }

    public void loadVariableFramerate(final Element element) {
        final Element childByTag = EngineUtils.getChildByTag(element, "VariableFramerate");
        if (childByTag != null) {
            (this.variableFramerate = new VariableFramerate()).loadPoints(childByTag);
        }
    }

    /**
     * Returns true only when the rate falls from above 1 to below 1; other changes are only
     * remembered.
     */
    public boolean frameRateChanged() {
        final float frameRate = this.getFrameRate();
        boolean dropped = false;
        if (this.lastRate != frameRate) {
            if (this.lastRate > 1.0f && frameRate < 1.0f) {
                dropped = true;
            }
            this.lastRate = frameRate;
        }
        return dropped;
    }

    public boolean applyBatteryState(final String state) {
        return this.batteryRates.selectRate(state);
    }

    public boolean isFrameReady() {
        return this.lastFrameStart - this.lastFrameEnd >= this.computeFrameInterval();
    }

    public void setBusy(final boolean busy) {
        this.busy = busy;
    }

    public void markFrameEnd() {
        // Copies the start time, so isFrameReady measures from the start of the last finished
        // frame.
        this.lastFrameEnd = this.lastFrameStart;
    }

    public void addFrameStateListener(final FramerateManager.FramerateListener listener) {
        this.frameStates.setListener(listener);
    }

    public void startVariableFramerate() {
        if (this.variableFramerate != null) {
            this.variableFramerate.start();
        }
    }
}
