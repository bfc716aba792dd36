/*
 * Holds the GL view that a factory builds from the theme XML and ties its visibility to the
 * lifecycle: pause, sleep, rest and hiding set it GONE, and only resume makes it VISIBLE again.
 * Each change also clears the renderer's count.
 */
package app.effect;

import android.content.Context;
import android.view.View;

import app.core.EngineWidgetRoot;

import com.zennevo.uiengine.keyguard.opengl.view.KeyguardGLSurfaceViewFactory;
import com.zennevo.uiengine.keyguard.opengl.view.KeyguardGLView;

import org.w3c.dom.Element;

public class GLViewSupport extends BaseViewSupport {
    private KeyguardGLView glView;

    public GLViewSupport(Context context, EngineWidgetRoot engine) {
        super(context, engine);
    }

    private void hideGlView() {
        // The GONE check stops repeat hides from clearing the count again.
        if (glView != null && (glView.getVisibility() != View.GONE)) {
            glView.setVisibility(View.GONE);
            glView.getRenderer().clearCount();
        }
    }

    private void showGlView() {
        if (glView != null) {
            glView.setVisibility(View.VISIBLE);
            glView.getRenderer().clearCount();
        }
    }

    @Override
    public void onRest(boolean resting) {
        if (resting) {
            hideGlView();
        }
    }

    @Override
    public void onSleep() {
        hideGlView();
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
        if (!visibility) {
            hideGlView();
        }
    }

    @Override
    public void cleanUp() {
        if (glView != null) {
            glView = null;
        }
    }

    @Override
    public void loadViews(Element xmlTable) {
        loadGlView(xmlTable);
    }

    public KeyguardGLView getGlView() {
        return glView;
    }

    public void loadGlView(Element xmlTable) {
        // Each call replaces the held view. The result may be null, and each use in this class
        // checks for that.
        glView = KeyguardGLSurfaceViewFactory.createKeyguardGLSurfaceView(xmlTable, engine);
    }

    @Override
    public void onPause() {
        hideGlView();
    }

    @Override
    public void onResume() {
        showGlView();
    }
}
