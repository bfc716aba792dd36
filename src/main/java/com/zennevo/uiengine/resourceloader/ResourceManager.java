package com.zennevo.uiengine.resourceloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.MemoryFile;
import android.os.SystemClock;

import app.data.EvalContext;
import app.data.StateField;
import app.util.EngineLog;
import app.util.HandlerThreadHolder;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Front of a theme's ResourceLoader: picks the manifest, decodes images at the theme's density
 * and keeps decoded source images in a cache. Cached bitmaps are shared, so callers must not
 * recycle them; generateBitmap hands out a private copy instead.
 */
public class ResourceManager {
    private static final String TAG = "ResourceManager";

    /**
     * The language strings file, looked up as strings_&lt;ll_CC&gt;/, strings_&lt;ll&gt;/, strings/ and the
     * zip root: {@code <strings><string name="title" value="Hello"/></strings>}.
     */
    private static final String STRINGS_FOLDER = "strings";
    private static final String STRINGS_FILE = "strings.xml";

    /**
     * A decoded image with the nine-patch padding read while decoding.
     */
    public static class BitmapInfo {
        public final Bitmap bitmap;
        public final Rect padding;
        long loadTime;

        public BitmapInfo(Bitmap bitmap, Rect padding) {
            this.bitmap = bitmap;
            this.padding = padding;
        }
    }

    /**
     * Told on the worker thread when an image that getBitmap could not return at once is decoded.
     */
    public interface BitmapListener {
        void completed(Bitmap bitmap);
    }

    protected final ResourceLoader loader;
    private final ConcurrentHashMap<String, BitmapInfo> cache = new ConcurrentHashMap<>();
    private int resourceDensity;
    private int targetDensity;

    public ResourceManager(ResourceLoader loader) {
        this.loader = loader;
    }

    public Element getManifestRoot(float screenRatio) {
        return loader.getManifestRoot(screenRatio);
    }

    /**
     * Sets one string variable per entry of the theme's strings file, in the best matching
     * language folder. Without such a file nothing changes.
     */
    public void loadLanguage(EvalContext variables) {
        MemoryFile file = loader.getFile(STRINGS_FILE, STRINGS_FOLDER);
        if (file == null) {
            return;
        }
        try (InputStream in = file.getInputStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList list = root.getElementsByTagName("string");
            for (int i = 0; i < list.getLength(); i++) {
                Element item = (Element) list.item(i);
                new StateField(item.getAttribute("name"), variables).set(item.getAttribute("value"));
            }
        } catch (Exception e) {
            EngineLog.error(TAG, "loadLanguage fail! " + e);
        } finally {
            file.close();
        }
    }

    public void setResourceDensity(int density) {
        this.resourceDensity = density;
    }

    public void setTargetDensity(int density) {
        this.targetDensity = density;
    }

    /**
     * Decodes a new, uncached bitmap that the caller owns.
     */
    public Bitmap generateBitmap(String name) {
        return loader.generateBitmap(name);
    }

    /**
     * The cached image, decoded from the theme density to the target density on first use.
     */
    public Bitmap getSourcesBitmap(String name) {
        BitmapInfo info = getBitmapInfo(name, ResourceLoader.IMG_TYPE_NORMAL);
        return info == null ? null : info.bitmap;
    }

    /**
     * Returns the cached image at once. Otherwise it returns null, decodes the image on the worker
     * thread and hands it to the listener.
     */
    public Bitmap getBitmap(final String name, final int type, final BitmapListener listener) {
        BitmapInfo info = cachedInfo(name, type);
        if (info != null) {
            return info.bitmap;
        }
        HandlerThreadHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                BitmapInfo loaded = getBitmapInfo(name, type);
                if (listener != null && loaded != null) {
                    listener.completed(loaded.bitmap);
                }
            }
        });
        return null;
    }

    public BitmapInfo getBitmapInfo(String name, int type) {
        if (name == null) {
            return null;
        }
        BitmapInfo info = cachedInfo(name, type);
        if (info == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = resourceDensity;
            options.inTargetDensity = targetDensity;
            info = loader.getBitmapInfo(name, options, type);
            if (info != null) {
                info.loadTime = SystemClock.elapsedRealtime();
                cache.put(type + "/" + name, info);
            }
        }
        return info;
    }

    private BitmapInfo cachedInfo(String name, int type) {
        BitmapInfo info = cache.get(type + "/" + name);
        if (info != null && (info.bitmap.isRecycled() || isExpired(info.loadTime))) {
            cache.remove(type + "/" + name);
            return null;
        }
        return info;
    }

    /**
     * Whether an entry decoded at the given time must be decoded again; never here.
     */
    protected boolean isExpired(long loadTime) {
        return false;
    }

    /**
     * A GIF image of the theme, from the same density folders as bitmaps.
     */
    public Movie getMovie(String name) {
        return loader.getGifMovie(name);
    }

    /**
     * The path of the theme zip.
     */
    public String getPath() {
        return loader.getResourcePath();
    }

    public InputStream getInputStream(String name) {
        return loader.getInputStream(name);
    }

    /**
     * Drops the cached images without recycling them, since widgets may still draw them.
     */
    protected void clearCache() {
        cache.clear();
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Drops the cache and closes the theme zip.
     */
    public void clear() {
        clearCache();
        loader.clear();
    }
}
