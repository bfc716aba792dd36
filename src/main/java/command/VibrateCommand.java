/*
 * Plays a haptic effect, with a strength chosen by a level from XML, at most once per second when
 * the command fires. The effect text is loaded once in the constructor. Perform compares the clock
 * with the last start time and calls playEffect, which starts the effect for the configured loop
 * count and records the new start time.
 */
package command;

import android.os.DynamicEffect;
import android.os.HapticPlayer;
import android.text.TextUtils;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;
import app.util.EngineUtils;
import app.util.EngineLog;

/***
 *
 *
 * <command name="vibrate" loop="1" level="2" active="onkeydown" />
 */
@SuppressWarnings("unused")
public class VibrateCommand extends Command {

    private int loopCount;
    private int level;
    private String effectName;
    private long startTime;

    public VibrateCommand(EngineWidgetRoot host, Element widgetElement) {

        super(host);

        String loopStr = widgetElement.getAttribute("loop");
        String levelStr = widgetElement.getAttribute("level");
        // The loop count defaults to 1; the level defaults to 2 when it is missing or outside 1 to
        // 3.
        loopCount = !TextUtils.isEmpty(loopStr) ? Integer.parseInt(loopStr) : 1;
        int parsedLevel;
        if (!TextUtils.isEmpty(levelStr) && VibrationHelper.isValidLevel(parsedLevel = Integer.parseInt(levelStr))) {
            level = parsedLevel;
        } else {
            level = 2;
        }

        effectName = VibrationHelper.loadVibrationText(host.getEngineContext(), level);

        enabled = EngineUtils.getBooleanAttribute(widgetElement, "isGamePadOn", false);

        EngineLog.info("VibrateCommand", "VibrateCommand, " + loopCount + ", " + level + ", " + enabled);

    }

    private void playEffect() {
        DynamicEffect eff = DynamicEffect.create(effectName);
        new HapticPlayer(eff).start(loopCount);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void perform() {
        long curTime = System.currentTimeMillis();
        long deltaTime = curTime - startTime;
        // startTime begins at 0, so the first perform always plays; a perform 500 ms after a start
        // is ignored, and one 1200 ms after a start plays again.
        if (deltaTime > 1000) {
            playEffect();
        }
    }
}
