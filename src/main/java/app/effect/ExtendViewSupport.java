/*
 * Loads the optional video and particle view from the theme XML, passes pause and resume on to the
 * video, and suspends its playback on clean-up.
 */
package app.effect;

import android.content.Context;

import app.core.EngineWidgetRoot;
import app.ui.VideoWidget;
import app.util.EngineLog;

import com.zennevo.uiengine.resourceloader.ThemeHelper;

import org.w3c.dom.Element;

import widget.particle.ParticleView;

public class ExtendViewSupport extends BaseViewSupport {
    private ParticleView particleView;
    private VideoWidget video;

    public ExtendViewSupport(Context context, EngineWidgetRoot engine) {
        super(context, engine);
    }

    /**
     * The particle view receives engine touch positions only once it is built; a failing
     * constructor is logged and leaves the field as it was.
     */
    private void loadParticleView(Element xmlTable) {
        Element elem = findChildElement(xmlTable, "ParticleView");
        if (elem == null) {
            return;
        }
        try {
            particleView = new ParticleView(elem, engine);
            engine.addTouchPositionListener(particleView);
        } catch (Exception ex) {
            EngineLog.error("EngineExtendViewSupport", "load ParticleView fail! " + ex.toString());
        }
    }

    private void loadVideo(Element xmlTable) {
        Element elem = findChildElement(xmlTable, "Video");
        if (elem == null) {
            return;
        }
        try {
            video = new VideoWidget(elem, engine);
        } catch (Exception ex) {
            EngineLog.error("EngineExtendViewSupport", "load video widget fail! " + ex.toString());
        }
    }

    @Override
    public void cleanUp() {
        if (video != null) {
            video.suspendPlayback();
        }
    }

    @Override
    public void loadViews(Element xmlTable) {
        // The video is looked up before the particle view; either may be absent.
        loadVideo(xmlTable);
        loadParticleView(xmlTable);
    }

    @Override
    protected void onElementLoaded(String element) {
        ThemeHelper.getInstance().updateLockScreenType("particle_hand");
    }

    public ParticleView getParticleView() {
        return particleView;
    }

    public VideoWidget getVideo() {
        return video;
    }

    @Override
    public void onPause() {
        if (video != null) {
            video.onPause();
        }
    }

    @Override
    public void onResume() {
        if (video != null) {
            video.onResume();
        }
    }
}
