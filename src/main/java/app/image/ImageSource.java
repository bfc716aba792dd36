package app.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.core.EngineWidgetRoot;
import app.util.EngineLog;

import com.zennevo.uiengine.resourceloader.ResourceManager;

/**
 * The image a widget shows for its source name, decoded through the root's resource manager with
 * one of the ResourceLoader image types (0 plain, 1 pad landscape, 2 pad portrait wallpaper).
 */
public class ImageSource {
    private final EngineWidgetRoot root;
    private final int type;
    private String primaryName;
    private String fallbackName;
    private Bitmap bitmap;

    private ImageSource(EngineWidgetRoot root, int type) {
        this.root = root;
        this.type = type;
    }

    /**
     * srcType gives the image type as a number; empty or unparseable text gives defaultType.
     */
    public static ImageSource create(EngineWidgetRoot root, String srcType, int defaultType) {
        int type = defaultType;
        if (!TextUtils.isEmpty(srcType)) {
            try {
                type = Integer.parseInt(srcType.trim());
            } catch (NumberFormatException e) {
                EngineLog.warning("ImageSource", "bad srcType " + srcType);
            }
        }
        return new ImageSource(root, type);
    }

    /**
     * The cached image of that name and type, decoded on first use; null when empty or missing.
     */
    public static Bitmap resolve(EngineWidgetRoot root, String src, int type) {
        if (TextUtils.isEmpty(src)) {
            return null;
        }
        ResourceManager.BitmapInfo info = root.getResourceManager().getBitmapInfo(src, type);
        return info == null ? null : info.bitmap;
    }

    /**
     * Loads src when it differs from the last name. The first non-empty name stays the fallback,
     * shown while a later name (for example one a Source animation sets) cannot be loaded.
     */
    public void update(String src) {
        if (TextUtils.equals(src, primaryName)) {
            return;
        }
        primaryName = src;
        if (fallbackName == null && !TextUtils.isEmpty(src)) {
            fallbackName = src;
        }
        bitmap = resolve(root, src, type);
        if (bitmap == null && !TextUtils.equals(src, fallbackName)) {
            bitmap = resolve(root, fallbackName, type);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPrimaryName() {
        return primaryName;
    }

    public String getFallbackName() {
        return fallbackName;
    }
}
