package app.ui;

import app.core.EngineWidgetRoot;
import app.image.ImageSource;
import app.widget.BaseWidget;
import com.zennevo.uiengine.resourceloader.ResourceLoader;
import org.w3c.dom.Element;

/**
 * An image widget that can be flagged as supporting transparency or change.
 */
public class TransparencyWidget extends BaseWidget{
    private boolean transparent = false;
    private boolean changeSupported = false;

    public TransparencyWidget(Element in, EngineWidgetRoot mEngineRoot) throws ParseException {
        super(in, mEngineRoot);
        engineRoot.setTransparencyWidget(this);

        String transparentStr = in.getAttribute("supportTransparent");
        String changeStr = in.getAttribute("supportChange");
        // Only the exact lowercase string "true" enables a flag; a missing attribute or "True"
        // leaves it false.
        transparent = (transparentStr != null && transparentStr.equals("true"));
        changeSupported = (changeStr != null && changeStr.equals("true"));

        if (transparent && changeSupported) {
            // the two modes are exclusive; change support takes precedence
            transparent = false;
        }
    }

    @Override
    protected void loadImage(EngineWidgetRoot engineRoot, String value) {
        int type;
        // Landscape is tested first, so a root that is both landscape and portrait resolves with
        // type 1; a root that is neither falls back to the base lookup.
        if (engineRoot.isLandscapePad()) {
            type = ResourceLoader.WALLPAPER_TYPE_PAD_LAND;
        } else if (engineRoot.isPortraitPad()) {
            type = ResourceLoader.WALLPAPER_TYPE_PAD_PORTRAIT;
        } else {
            super.loadImage(engineRoot, value);
            return;
        }
        image = ImageSource.resolve(engineRoot, value, type);
    }
}
