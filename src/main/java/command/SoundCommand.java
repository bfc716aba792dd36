/*
 * Plays a cached sound each time the command fires, with a volume and a stop flag computed from
 * expressions. The constructor parses the attributes and preloads the sound file. Perform
 * evaluates the expressions against the host variables and hands the options to playSound, which
 * checks the ringer and view state first. Attach releases the sound manager but keeps it, while
 * deactivate releases and drops it so that later plays are skipped.
 */
package command;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;
import app.core.SoundManager;
import app.expr.Expression;
import app.util.EngineLog;
import app.util.RingerHelper;
import app.data.EvalContext;

/***
 *
 *
 * <command name="sound" volume="1.0" loop="true|false" sound="path" />
 */
public class SoundCommand extends Command {
    private SoundManager soundManager;

    private Expression volumeExpression;
    private boolean loop;
    private boolean keepCurrent;
    private Expression stopExpression;

    private String soundName;

    private RingerHelper ringerHelper;

    public SoundCommand(EngineWidgetRoot host, Element attrs) {
        super(host);
        soundManager = SoundManager.getInstance(host.getEngineContext(), host.getResourceManager());
        if (ringerHelper == null) {
            ringerHelper = new RingerHelper(host.getEngineContext());
        }

        volumeExpression = Expression.parse(attrs.getAttribute("volume"), host);
        stopExpression = Expression.parse(attrs.getAttribute("stop"), host);

        // Boolean.parseBoolean treats any text other than true, ignoring case, as false, so
        // missing loop or keepCur attributes mean false.
        loop = Boolean.parseBoolean(attrs.getAttribute("loop"));
        keepCurrent = Boolean.parseBoolean(attrs.getAttribute("keepCur"));

        soundName = attrs.getAttribute("sound");
        if (volumeExpression == null) {
            EngineLog.error("SoundCommand", "illegal volume exp!");
        }

        if (soundName != null) {
            soundManager.cacheSoundFile(soundName);
        }
    }

    @Override
    protected void perform() {
        EngineLog.debug("SoundCommand", "doPerform");
        EvalContext ctx = host.getVariables();

        // A missing volume expression plays at volume 0, and the stop flag is set only when the
        // stop expression evaluates to exactly 1.0.
        SoundManager.SoundOptions options = new SoundManager.SoundOptions(soundName, keepCurrent, loop,
                (float) (volumeExpression == null ? 0 : volumeExpression.evaluate(ctx)),
                stopExpression != null && stopExpression.evaluate(ctx) == 1.0);

        playSound(soundName, options);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        ringerHelper = null;
        if (soundManager != null) {
            soundManager.release();
            soundManager = null;
        }
    }

    @Override
    public void attach() {
        super.attach();
        if (soundManager != null) {
            soundManager.release();
        }
    }

    public void playSound(String sound, SoundManager.SoundOptions options) {
        EngineLog.debug("SoundCommand", "playSound mSoundManager " + soundManager);

        // Sound plays only when the helper reports normal mode and some host view is not idle.
        if (ringerHelper != null && ringerHelper.isNormalMode()) {
            // Both the host and the sound manager are required; after deactivate the manager is
            // null, so playback is skipped.
            if (host != null && soundManager != null) {
                if (host.allViewsIdle()) return;
                soundManager.playSound(sound, options);
            }
        }
    }
}
