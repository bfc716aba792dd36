/*
 * Starts playback of the video path from the src attribute on the host's video widget when the
 * command fires; nothing happens when src is empty or the host has no video widget.
 */
package command;

import android.text.TextUtils;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;
import app.ui.VideoWidget;

@SuppressWarnings("unused")
public class SourceCommand extends Command {

    private EngineWidgetRoot target;
    private String src;

    public SourceCommand(EngineWidgetRoot host, Element attrs) {
        super(host);
        target = host;
        src = attrs.getAttribute("src");
    }

    @Override
    protected void perform() {
        VideoWidget video = target.getVideo();
        if (!TextUtils.isEmpty(src) && video != null) {
            video.playVideo(src);
        }
    }
}
