package app.mesh;

import app.core.EngineWidgetRoot;
import app.widget.BaseWidget;

import org.w3c.dom.Element;

/**
 * &lt;Image&gt;, and &lt;Wallpaper&gt; without src (the factory gives it the default wallpaper): the
 * source image at x, y, scaled to w and h when given, with the alpha, angle and animations that
 * BaseWidget reads.
 */
public class ImageWidget extends BaseWidget {

    public ImageWidget(Element ele, EngineWidgetRoot root) {
        super(ele, root);
    }
}
