/*
 * Builds a two-step vibration pattern from XML attributes and plays it on the device vibrator when
 * the ringer is not silent. The constructor reads loop, spacetime and duration, and perform packs
 * spacing and duration into a pattern. Deactivate cancels any running vibration and drops both the
 * vibrator and the ringer helper, so later performs do nothing.
 */
package command;

import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;
import app.util.EngineLog;
import app.util.RingerHelper;

/***
 *
 *
 * <command command="patternvibrate" loop = "true" spacetime="50" duration="200" active="ringer" />
 */
public class PatternVibrateCommand extends Command {

    private RingerHelper enabledCondition;
    private Vibrator vibrator;

    /**
     * These fallbacks are used only when a numeric attribute is present but fails to parse; an
     * absent attribute leaves the value at zero.
     */
    private int defaultSpacing = 50;
    private int defaultDuration = 200;

    private long spacing;
    private long duration;
    private boolean loop = false;

    public PatternVibrateCommand(EngineWidgetRoot host, Element widgetElement) {
        super(host);
        if (vibrator == null) {
            vibrator = (Vibrator) host.getEngineContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (enabledCondition == null) {
            enabledCondition = new RingerHelper(host.getEngineContext());
        }
        String loopText = widgetElement.getAttribute("loop");
        if (!TextUtils.isEmpty(loopText)) {
            try {
                loop = Boolean.parseBoolean(loopText);
            } catch (Exception ex) {
                EngineLog.error("VibraterCommand", "get loop attr fail, use default instead!");
                loop = false;
            }
        }
        String spacetimeText = widgetElement.getAttribute("spacetime");
        if (!TextUtils.isEmpty(spacetimeText)) {
            try {
                spacing = Integer.valueOf(spacetimeText);
            } catch (Exception ex) {
                EngineLog.error("VibraterCommand", "get spacetime attr fail, use default instead!");
                spacing = defaultSpacing;
            }
        }
        String durationText = widgetElement.getAttribute("duration");
        if (!TextUtils.isEmpty(durationText)) {
            try {
                duration = Integer.valueOf(durationText);
            } catch (Exception ex) {
                EngineLog.error("VibraterCommand", "get duration attr fail, use default instead!");
                duration = defaultDuration;
            }
        }

    }

    @Override
    protected void perform() {
        if (enabledCondition != null && enabledCondition.isNotSilent()) {
            // Android reads the pattern as alternating off and on times: with spacetime 50 and
            // duration 200, the device waits 50 ms and then vibrates for 200 ms.
            long[] pattern = new long[2];
            pattern[0] = spacing;
            pattern[1] = duration;
            vibratePattern(pattern, loop);
        }
    }

    @Override
    public void deactivate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        vibrator = null;
        if (enabledCondition != null) {
            enabledCondition = null;
        }
        super.deactivate();
    }

    public void vibratePattern(long[] pattern, boolean loop) {
        // Vibration runs only with a live vibrator, real vibration hardware and exactly two
        // pattern entries.
        if (vibrator != null && vibrator.hasVibrator() && pattern.length == 2) {
            // A repeat index of 0 restarts the pattern from its start until cancel, so a looping
            // pattern runs until deactivate; -1 plays it once.
            if (loop) {
                vibrator.vibrate(pattern, 0);
            } else {
                vibrator.vibrate(pattern, -1);
            }
        }
    }

}
