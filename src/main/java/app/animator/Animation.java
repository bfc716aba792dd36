package app.animator;

import android.os.SystemClock;

import org.w3c.dom.Element;

import animation.AniFrameAnimation;
import animation.Refreshable;
import app.core.EngineWidgetRoot;
import app.ui.Binding;
import app.ui.LinkedBinding;

/**
 * A named animation of the manifest root: its AniFrame key frames push a value into the target
 * binding each frame, and a BinderCommand "refresh" restarts it. See AnimationManager for the XML.
 */
public class Animation implements Refreshable {
    private final String name;
    private final String targetName;
    private final Element element;
    private final EngineWidgetRoot root;
    private AniFrameAnimation frames;
    private boolean running;

    public Animation(Element element, EngineWidgetRoot root) {
        this.element = element;
        this.root = root;
        this.name = element.getAttribute("name");
        this.targetName = element.getAttribute("target");
        this.frames = new AniFrameAnimation(element, root);
    }

    public String getName() {
        return name;
    }

    /**
     * The target is looked up here, after the widget tree exists; a target that is not a linked
     * binding leaves the values unpushed.
     */
    public void start() {
        Binding target = root.findNode(targetName);
        if (target instanceof LinkedBinding) {
            frames = new AniFrameAnimation(element, root, (LinkedBinding) target);
        }
        running = true;
        frames.reset(SystemClock.elapsedRealtime());
    }

    public void stop() {
        running = false;
    }

    public void pause() {
        frames.pause();
    }

    public void resume() {
        frames.resume();
    }

    public void update(long timestamp) {
        if (running) {
            frames.update(timestamp);
        }
    }

    public double getValue() {
        return frames.getValue();
    }

    /**
     * Plays the animation again from its first frame.
     */
    @Override
    public void refresh() {
        running = true;
        frames.reset(SystemClock.elapsedRealtime());
    }
}
