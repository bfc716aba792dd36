/*
 * Keeps one combined frame rate for many named tokens: each token holds its own rate, and a change
 * to any token recomputes the manager's rate as the highest token rate, capped at 60. Tokens are
 * inner instances tied to the manager that created them, so a token's setter reaches the manager's
 * listener and its recompute step. The token list is guarded by its own monitor for adding and
 * recomputing, while getFramerate reads the last computed value without locking.
 */
package app.core;

import app.util.EngineLog;
import java.util.ArrayList;

/**
 * 统一控制帧率：取所有 token 中的最大帧率，上限为 60
 */
public class FramerateManager {
    public interface FramerateListener {
        void onFramerateChanged(float old, float cur);
    }

    /**
     * Non-static so each token can reach its manager's listener and updateFramerate; build tokens
     * through createToken so they join the list that the maximum is taken over.
     */
    public class FramerateToken {
        protected float framerate;

        private final String name;

        public FramerateToken(String name) {
            this.name = name;
        }

        public float getFramerate() {
            return framerate;
        }

        public void setFramerate(float fps) {
            // Setting the same value does nothing. The listener is called before the field changes
            // and gets this token's old and new rates, not the manager's combined rate, which is
            // recomputed only after the token field is updated.
            if (framerate != fps) {
                EngineLog.debug("FramerateTokenList", "updateFramerate " + fps + ", name " + name);
                if (FramerateManager.this.listener != null) {
                    FramerateManager.this.listener.onFramerateChanged(framerate, fps);
                }
                framerate = fps;
                updateFramerate();
            }
        }
    }

    private final ArrayList<FramerateToken> tokens = new ArrayList<FramerateToken>();
    private FramerateListener listener;

    private float framerate;

    /**
     * Example: tokens at 30 and 90 give a maximum of 90, which is capped to 60; tokens at 24 and
     * 30 give 30. With no tokens, or all tokens still at 0, the result is 0.
     */
    private void updateFramerate() {
        synchronized (tokens) {
            float max = 0.0f;
            for (FramerateToken token : tokens) {
                if (token.framerate > max) {
                    max = token.framerate;
                }
            }
            if (max <= 60.0f) {
                framerate = max;
            } else {
                framerate = 60.0f;
            }
        }
    }

    /**
     * A new token starts at 0, so it cannot raise the combined rate until its setter is called
     * with a higher value.
     */
    public FramerateToken createToken(String name) {
        FramerateToken token = new FramerateToken(name);
        synchronized (tokens) {
            tokens.add(token);
        }
        return token;
    }

    public float getFramerate() {
        return framerate;
    }

    public void setListener(FramerateListener framerateListener) {
        this.listener = framerateListener;
    }

}
