package app.animator;

import android.os.SystemClock;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.core.EngineWidgetRoot;

/**
 * Holds the named animations declared directly under the manifest root and drives them with the
 * root's lifecycle and frames. The form is:
 * <pre>
 * &lt;Animation name="blink" target="counter"&gt;
 *     &lt;AniFrame time="0" value="0"/&gt;
 *     &lt;AniFrame time="1000" value="100" varSpeedFlag="SineFun_Out"/&gt;
 * &lt;/Animation&gt;
 * </pre>
 * Each frame's value is pushed as text into the widget named by target (a linked binding such as
 * a Var); frames loop over the last frame's time, and {@code delay} waits before the first.
 */
public class AnimationManager {
    private ArrayList<Animation> animations = new ArrayList<>();

    public AnimationManager(Element root, EngineWidgetRoot host) {
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && "Animation".equals(child.getNodeName())) {
                animations.add(new Animation((Element) child, host));
            }
        }
    }

    /**
     * Returns the first animation with this name, or null.
     */
    public Animation findAnimation(String name) {
        for (Animation animation : animations) {
            if (animation.getName().equals(name)) {
                return animation;
            }
        }
        return null;
    }

    public void start() {
        for (Animation animation : animations) {
            animation.start();
        }
    }

    public void stop() {
        for (Animation animation : animations) {
            animation.stop();
        }
    }

    public void pause() {
        for (Animation animation : animations) {
            animation.pause();
        }
    }

    public void resume() {
        for (Animation animation : animations) {
            animation.resume();
        }
    }

    /**
     * Called once per frame by the root.
     */
    public void update() {
        long now = SystemClock.elapsedRealtime();
        for (Animation animation : animations) {
            animation.update(now);
        }
    }
}
