/*
 * Loads layout manifests, images, animated images and raw files from one resource zip, for a
 * subclass whose init is expected to open the archive into mResourcesZipFile. Every lookup goes
 * through resourceExists or getInputStream on that shared zip, so nothing is found before it is
 * set or after clear() nulls it. Manifest selection first chooses mManifestName from fold state
 * and screen ratio, then tries locale-suffixed variants of that name. Image lookups search density
 * folders outward from the device density before falling back to the plain folder. The chosen
 * manifest name and the locale suffixes are instance state that later calls reuse.
 */
package com.zennevo.uiengine.resourceloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.MemoryFile;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.util.EngineUtils;
import app.util.EngineLog;
import app.util.MultiScreenDetector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;

/**
 * 从资源 zip 包中加载 manifest、图片、动图和文件的基类。
 * 查找资源时按语言后缀和屏幕密度目录依次回退。
 */
public abstract class ResourceLoader {
    private static final String TAG = "ResourceLoader";

    /**
     * Density types in ascending order; the fallback search walks this array by index, so its
     * order matters.
     */
    private int[] mDensityTypeArr = null;
    /**
     * A wallpaperType that is neither pad value, so getBitmap decodes without scaling or cropping.
     */
    public static final int IMG_TYPE_NORMAL = 0;
    public static final int WALLPAPER_TYPE_PAD_LAND = 1;
    public static final int WALLPAPER_TYPE_PAD_PORTRAIT = 2;
    public static final int DENSITY_TYPE_LOW = 1;
    public static final int DENSITY_TYPE_MEDIUM = 2;
    public static final int DENSITY_TYPE_HIGH = 3;
    public static final int DENSITY_TYPE_XHIGH = 4;
    public static final int DENSITY_TYPE_XXHIGH = 5;
    public static final int DENSITY_TYPE_XXXHIGH = 6;
    /**
     * Used for unknown screen densities; note the static block pairs it with the drawable-xxhdpi
     * folder name, not drawable-xhdpi.
     */
    public static final int DENSITY_TYPE_DEFAULT = DENSITY_TYPE_XHIGH;

    private static final Resources sResources = Resources.getSystem();

    /**
     * Read once at class load from system resources, so all loaders share one density for the life
     * of the process.
     */
    private static final int sDensityDpi = sResources.getDisplayMetrics().densityDpi;
    /**
     * Static and set only by the static block, so every instance reports the same density type.
     */
    private static int mCurrentDensityDpiType = -1;
    private static String mCurrentDensityName;

    private static final String IMAGES_FOLDER_NAME = "images";

    protected String mLanguageSuffix;
    protected String mLanguageCountrySuffix;
    private EngineWidgetRoot mRoot;

    /**
     * Volatile so that a thread calling clear() and threads doing lookups see the same archive
     * reference; the base class only ever sets it to null, in clear().
     */
    protected volatile ZipFile mResourcesZipFile;

    private String mResourcePath;

    protected static final String MANIFEST_FILE_NAME = "manifest.xml";

    protected static final String MANIFEST_FILE_NAME_NEX = "manifest_1916.xml";

    protected static final String MANIFEST_FILE_NAME_NEX_2ND = "manifest_2200.xml";

    protected static final String SCREEN_TYPE_18_9_FILE_NAME = "18_9_manifest.xml";

    protected static final String SCREEN_TYPE_19_9_FILE_NAME = "19_9_manifest.xml";

    protected static final String SCREEN_TYPE_193_9_FILE_NAME = "19.3_9_manifest.xml";

    protected static final String SCREEN_TYPE_20_9_FILE_NAME = "20_9_manifest.xml";

    protected static final String MANIFEST_TYPE_PAD_LAND = "manifest_2560.xml";

    protected static final String MANIFEST_TYPE_PAD_PORTRAIT = "manifest_1600.xml";

    /**
     * Persists between calls, so a later getManifestRoot() with no ratio reuses whatever name the
     * last ratio-based call chose.
     */
    protected String mManifestName = MANIFEST_FILE_NAME;

    static {
        // 未知密度时默认使用 drawable-xxhdpi
        switch (sDensityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                mCurrentDensityName = "drawable-ldpi";
                mCurrentDensityDpiType = DENSITY_TYPE_LOW;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                mCurrentDensityName = "drawable-mdpi";
                mCurrentDensityDpiType = DENSITY_TYPE_MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                mCurrentDensityName = "drawable-hdpi";
                mCurrentDensityDpiType = DENSITY_TYPE_HIGH;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                mCurrentDensityName = "drawable-xhdpi";
                mCurrentDensityDpiType = DENSITY_TYPE_XHIGH;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                mCurrentDensityName = "drawable-xxhdpi";
                mCurrentDensityDpiType = DENSITY_TYPE_XXHIGH;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                mCurrentDensityName = "drawable-xxxhdpi";
                mCurrentDensityDpiType = DENSITY_TYPE_XXXHIGH;
                break;
            // Unknown densities take the xxhdpi folder name but the xhdpi type, so the first
            // lookup uses drawable-xxhdpi while the fallback walk starts from the xhdpi index.
            default:
                mCurrentDensityName = "drawable-xxhdpi";
                mCurrentDensityDpiType = DENSITY_TYPE_DEFAULT;
                break;
        }
    }

    /**
     * init runs before mDensityTypeArr is assigned, so a subclass init must not call the image
     * lookup methods.
     */
    public ResourceLoader(String filePath, EngineWidgetRoot root) {
        mRoot = root;
        mResourcePath = filePath;
        init(filePath);
        mDensityTypeArr = new int[]{
                DENSITY_TYPE_LOW, DENSITY_TYPE_MEDIUM, DENSITY_TYPE_HIGH, DENSITY_TYPE_XHIGH,
                DENSITY_TYPE_XXHIGH, DENSITY_TYPE_XXXHIGH};
    }

    /**
     * 初始化资源文件
     *
     * @param filePath 资源文件路径
     */
    protected abstract void init(String filePath);

    /**
     * Later steps overwrite earlier ones: the fold choice can be replaced by a wide-ratio
     * manifest, and the pad sentinel ratios replace both. For example, a fold device with
     * manifest_1916.xml, width 2400 and manifest_2200.xml present picks manifest_2200.xml and sets
     * interactive true, unless the ratio is at least 2.0 and a wide-ratio manifest exists.
     */
    public Element getManifestRoot(float screenRatio) {
        boolean is2200Fold = false;
        if (mRoot.foldScreen) {
            boolean hasManifest1916 = resourceExists(MANIFEST_FILE_NAME_NEX);
            // 折叠屏优先使用 "manifest_1916.xml"
            if (hasManifest1916) {
                // 显示宽度不小于2200且存在 "manifest_2200.xml" 时使用该布局
                is2200Fold = MultiScreenDetector.getDisplayWidth(mRoot.getEngineContext(), 0) >= 2200;
                if (resourceExists(MANIFEST_FILE_NAME_NEX_2ND) && is2200Fold) { // 是否存在 "manifest_2200.xml"
                    mRoot.interactive = true;
                    mManifestName = MANIFEST_FILE_NAME_NEX_2ND;
                } else {
                    mRoot.interactive = false;
                    mManifestName = MANIFEST_FILE_NAME_NEX;
                }
            } else { // 没有"manifest_1916.xml"布局文件，使用"manifest_2200.xml"
                // Chosen without checking that manifest_2200.xml exists; if it is absent,
                // getManifestRoot() returns null.
                mRoot.interactive = true;
                mManifestName = MANIFEST_FILE_NAME_NEX_2ND;
            }
            EngineLog.info(TAG, "get manifest for fold device:" + mManifestName);
        }
        // Ratios below 2.0 leave the current name unchanged.
        if (screenRatio >= 2.0f) {
            boolean notFound = true;
            // Only a ratio strictly above this threshold tries 20_9 first; a ratio of exactly
            // 2.1444445 skips straight to the 19.3_9 check.
            if (screenRatio > 2.1444445f) {
                if (resourceExists(SCREEN_TYPE_20_9_FILE_NAME)) {
                    mManifestName = SCREEN_TYPE_20_9_FILE_NAME;
                    notFound = false;
                } else {
                    notFound = true;
                }
            }

            // Each later check runs only if the earlier ones found nothing. For example, 2.2 tries
            // 20_9, then 19.3_9, then 19_9, then 18_9, while 2.12 tries only 19_9 and then 18_9.
            if (screenRatio >= 2.1444445f && notFound) {
                if (resourceExists(SCREEN_TYPE_193_9_FILE_NAME)) {
                    mManifestName = SCREEN_TYPE_193_9_FILE_NAME;
                    notFound = false;
                } else {
                    notFound = true;
                }
            }

            // Ratios from 2.0 up to this threshold try only the 18_9 fallback below.
            if (screenRatio >= 2.1111112f && notFound) {
                if (resourceExists(SCREEN_TYPE_19_9_FILE_NAME)) {
                    mManifestName = SCREEN_TYPE_19_9_FILE_NAME;
                    notFound = false;
                } else {
                    notFound = true;
                }
            }

            // 回退到 18:9 布局
            if (notFound && resourceExists(SCREEN_TYPE_18_9_FILE_NAME)) {
                mManifestName = SCREEN_TYPE_18_9_FILE_NAME;
            }
        }

        // 平板壁纸横屏/竖屏使用的特殊比例值
        if (screenRatio == 1000.0f) {
            // Exact-equality sentinels, not real ratios; they override every choice made above.
            mManifestName = MANIFEST_TYPE_PAD_LAND;
        } else if (screenRatio == 2000.0f) {
            mManifestName = MANIFEST_TYPE_PAD_PORTRAIT;
        }

        EngineLog.info(TAG, "manifest name: " + mManifestName);
        // The chosen name goes through the locale fallback in the no-argument overload.
        return getManifestRoot();
    }

    /**
     * Tries the manifest name with the language-and-country suffix first, then with the
     * language-only suffix, then the bare name. For locale zh_CN that means the zh_CN variant,
     * then the zh variant, then mManifestName itself. Returns the document element, or null if the
     * entry is missing or parsing fails.
     */
    public Element getManifestRoot() {
        String filePath = null;
        Element element = null;

        // A suffixed name counts only if its entry exists in the zip; otherwise filePath goes back
        // to null so the next fallback is tried.
        if (!TextUtils.isEmpty(mLanguageCountrySuffix)) {
            filePath = EngineUtils.appendNameSuffix(mManifestName, mLanguageCountrySuffix);
            if (!resourceExists(filePath)) {
                filePath = null;
            }
        }

        if (filePath == null && !TextUtils.isEmpty(mLanguageSuffix)) {
            filePath = EngineUtils.appendNameSuffix(mManifestName, mLanguageSuffix);
            if (!resourceExists(filePath)) {
                filePath = null;
            }
        }

        InputStream inputStream = null;
        try {
            // The bare name is opened without an existence check; a missing entry makes
            // getInputStream return null and the method return null.
            if (filePath == null) {
                filePath = mManifestName;
            }
            inputStream = getInputStream(filePath);
            if (inputStream != null) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(inputStream);
                element = document.getDocumentElement();
            }
        } catch (Exception e) {
            // Parse and I/O failures are only logged at debug level; the caller sees only a null
            // element.
            EngineLog.debug(TAG, "getManifestRoot fail! " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return element;
    }

    public int getDensityDpiType() {
        return mCurrentDensityDpiType;
    }

    /**
     * Returns the internal array itself, so a caller that changes it changes the search order for
     * this loader.
     */
    public int[] getDensityTypeArr() {
        return mDensityTypeArr;
    }

    // 返回当前屏幕密度对应的 drawable 目录名
    public String getDensityName() {
        return mCurrentDensityName;
    }

    /**
     * DENSITY_TYPE_XXHIGH has no case of its own and, like any unknown type, maps to
     * drawable-xxhdpi through the default branch.
     */
    public String getDensityName(int densityType) {
        switch (densityType) {
            case DENSITY_TYPE_LOW:
                return "drawable-ldpi";
            case DENSITY_TYPE_MEDIUM:
                return "drawable-mdpi";
            case DENSITY_TYPE_HIGH:
                return "drawable-hdpi";
            case DENSITY_TYPE_XHIGH:
                return "drawable-xhdpi";
            case DENSITY_TYPE_XXXHIGH:
                return "drawable-xxxhdpi";
            default:
                return "drawable-xxhdpi";
        }
    }

    // 按屏幕密度目录查找资源路径并写入 buffer，命中当前密度目录时返回 true
    private boolean getExtraResourceFolder(String globalName, String folderName,
                                           StringBuilder buffer) {

        // With an empty folderName, paths become density folder plus name with no leading folder.
        String folder = folderName + "/";
        if (TextUtils.isEmpty(folderName)) {
            folder = "";
        }

        // Stays -1 if the current type is not in the array; the upward loops then start at index
        // 0.
        int curTypeIndex = -1;

        String densityName = getDensityName();
        int curDensityDpi = getDensityDpiType();
        int[] densityTypes = getDensityTypeArr();
        int densityTypeLength = densityTypes.length;
        // Only this hit returns true; callers then set inDensity to inTargetDensity so the decoder
        // does not rescale an image that already matches the screen.
        if (!TextUtils.isEmpty(densityName)) {
            String relaPath = folder + densityName + "/" + globalName;
            if (resourceExists(relaPath)) {
                buffer.append(relaPath);
                return true;
            }
        }

        // Density types in the array are distinct, so at most one index matches even though the
        // loop does not break.
        for (int i = 0; i < densityTypeLength; i++) {
            if (densityTypes[i] == curDensityDpi) {
                curTypeIndex = i;
            }
        }

        int maxHdpiTypeIndex = -1;
        // For xhdpi and above, denser folders are tried first, then sparser ones. For example,
        // from xhdpi (index 3) the order is xxhdpi, xxxhdpi, then hdpi, mdpi, ldpi.
        if (curDensityDpi >= DENSITY_TYPE_XHIGH) {
            for (int i = curTypeIndex + 1; i < densityTypeLength; i++) {
                String relaPath =
                        folder + getDensityName(densityTypes[i]) + "/" + globalName;
                if (resourceExists(relaPath)) {
                    buffer.append(relaPath);
                    return false;
                }
            }
            for (int i = curTypeIndex - 1; i >= 0; i--) {
                String relaPath =
                        folder + getDensityName(densityTypes[i]) + "/" + globalName;
                if (resourceExists(relaPath)) {
                    buffer.append(relaPath);
                    return false;
                }
            }
        } else {
            // For ldpi, mdpi and hdpi, density folders up to hdpi are tried first, then sparser
            // ones, then hdpi and everything denser. For example, from mdpi (index 1) the order is
            // hdpi, ldpi, then hdpi again, xhdpi, xxhdpi, xxxhdpi.
            for (int i = 0; i < densityTypeLength; i++) {
                if (densityTypes[i] == DENSITY_TYPE_HIGH) {
                    maxHdpiTypeIndex = i;
                }
            }

            for (int i = curTypeIndex + 1; i <= maxHdpiTypeIndex; i++) {
                String relaPath =
                        folder + getDensityName(densityTypes[i]) + "/" + globalName;
                if (resourceExists(relaPath)) {
                    buffer.append(relaPath);
                    return false;
                }
            }

            for (int i = curTypeIndex - 1; i >= 0; i--) {
                String relaPath =
                        folder + getDensityName(densityTypes[i]) + "/" + globalName;
                if (resourceExists(relaPath)) {
                    buffer.append(relaPath);
                    return false;
                }
            }

            // Starts at the hdpi index, so hdpi is checked a second time here.
            for (int i = maxHdpiTypeIndex; i < densityTypeLength; i++) {
                String relaPath =
                        folder + getDensityName(densityTypes[i]) + "/" + globalName;
                if (resourceExists(relaPath)) {
                    buffer.append(relaPath);
                    return false;
                }
            }
        }

        // When no density folder has the image, the plain images folder is tried.
        String relaPath = folder + globalName;
        if (resourceExists(relaPath)) {
            buffer.append(relaPath);
            return false;
        }

        // Writes the bare name even when it does not exist, so callers always get a path; a
        // missing entry then gives a null stream from getInputStream.
        buffer.append(globalName);
        return false;
    }

    /**
     * Tries folderName with the language-and-country suffix, then with the language-only suffix,
     * then folderName alone, then the bare path. For example, with locale zh_CN and folder
     * "images" it tries "images_zh_CN/a.png", "images_zh/a.png", "images/a.png" and then "a.png".
     * Returns null if none exists.
     */
    private String getPathForLanguage(String filePath, String folderName) {

        String path = null;

        if (!TextUtils.isEmpty(mLanguageCountrySuffix)) {
            path = folderName + "_" + mLanguageCountrySuffix + "/" + filePath;
            if (resourceExists(path)) {
                return path;
            }
        }

        if (!TextUtils.isEmpty(mLanguageSuffix)) {
            path = folderName + "_" + mLanguageSuffix + "/" + filePath;
            if (resourceExists(path)) {
                return path;
            }
        }

        // The suffixed attempts above run even with an empty folderName, giving paths such as
        // "_zh_CN/a.png".
        if (!TextUtils.isEmpty(folderName)) {
            path = folderName + "/" + filePath;
            if (resourceExists(path)) {
                return path;
            }
        }

        if (resourceExists(filePath)) {
            return filePath;
        }

        return null;
    }

    /**
     * Returns false without touching the zip when it is not open or the path is empty, so lookups
     * made after clear() simply miss.
     */
    protected boolean resourceExists(String path) {
        if (mResourcesZipFile == null || TextUtils.isEmpty(path)) {
            EngineLog.info(TAG, "resourceExists: " + path);
            return false;
        }
        try {
            ZipEntry zipEntry = mResourcesZipFile.getEntry(path);
            return zipEntry != null;
        } catch (Exception e) {
            EngineLog.error(TAG, "zip file getEntry error: " + e.getMessage());
        }
        return false;
    }

    /**
     * A null locale leaves the existing suffixes unchanged. Returns this so calls can be chained.
     */
    public ResourceLoader setLocale(Locale locale) {

        if (locale != null) {
            mLanguageSuffix = locale.getLanguage();
            mLanguageCountrySuffix = locale.toString();
            // For a locale with no country, such as "en", toString equals the language. The
            // language suffix is then dropped so the same name is not tried twice.
            if (TextUtils.equals(mLanguageSuffix, mLanguageCountrySuffix)) {
                mLanguageSuffix = null;
            }
        }

        return this;
    }

    /**
     * Copies one zip entry, found through the language fallback, into an anonymous shared-memory
     * file. Returns null when no candidate path exists or opening fails.
     */
    public MemoryFile getFile(String filePath, String folderName) {
        InputStream instream = null;
        MemoryFile file = null;
        OutputStream outStream = null;
        try {
            // One-element array used as an out-parameter, so getInputStream can report the entry's
            // recorded uncompressed size along with the stream.
            long[] size = new long[] {0};
            instream = getInputStream(getPathForLanguage(filePath, folderName), size);
            if (instream != null) {
                // Sized from the zip entry's recorded uncompressed size, cast to int.
                file = new MemoryFile("funtouch", (int) size[0]);
                outStream = file.getOutputStream();
                byte[] buffer = new byte[4096];
                int len = 0;
                // Copies in 4096-byte chunks until read reports no more data.
                while ((len = instream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, len);
                }
                outStream.flush();
            }
        } catch (Exception e) {
            EngineLog.error(TAG, "geFile fail! " + e.toString());
        } finally {
            try {
                if (instream != null) {
                    instream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e2) {

            }
        }
        return file;
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public InputStream getInputStream(String filePath) {
        return getInputStream(filePath, null);
    }

    /**
     * When size is non-null, size[0] receives the entry's uncompressed size before the stream is
     * returned. Missing entries, a closed zip and exceptions all yield null.
     */
    public InputStream getInputStream(String filePath, long[] size) {
        if (TextUtils.isEmpty(filePath)) { // 路径为空时直接返回 null
            EngineLog.debug(TAG, "getInputStream:path is null return ");
            return null;
        }

        if (mResourcesZipFile != null) {
            try {
                ZipEntry entry = mResourcesZipFile.getEntry(filePath);
                if (entry != null) {
                    if (size != null) {
                        size[0] = entry.getSize();
                    }
                    // The stream is backed by the shared zip; closing the ZipFile in clear() also
                    // closes any streams still open on it.
                    return mResourcesZipFile.getInputStream(entry);
                }
            } catch (Exception e) {
                EngineLog.debugWithThrowable(TAG, "getInputStream: ", e);
            }
        }

        return null;
    }

    /**
     * Opens the first candidate path that exists on disk. Entry names are read as UTF-8 first, and
     * opening is retried with GBK if that fails.
     */
    protected ZipFile getZipFile(String... filePath) {
        String availablePath = getAvailablePath(filePath);
        ZipFile resZipFile = null;
        try {
            EngineLog.debug(TAG, "getZipFile path " + availablePath);
            // When no candidate exists, availablePath is null and no zip is opened, so the result
            // is null.
            if (availablePath != null) {
                resZipFile = new ZipFile(availablePath, Charset.forName("UTF-8"));
            }
        } catch (Exception e) {
            EngineLog.error(TAG, "getZipFile utf-8 fail!" + e);
            try {
                resZipFile = new ZipFile(availablePath, Charset.forName("GBK"));
            } catch (Exception e2) {
                EngineLog.error(TAG, "getZipFile charset gbk fail!" + e2);
            }
        }
        return resZipFile;
    }

    /**
     * Decodes the image with default options, so the result is not adjusted even when the exact
     * density folder held the file.
     */
    public Bitmap generateBitmap(String name){
        StringBuilder builder = new StringBuilder();
        getExtraResourceFolder(name, IMAGES_FOLDER_NAME, builder);
        String path = builder.toString();
        EngineLog.debug(TAG, "generateBitmap ,getBitmapInfo path " + path);
        Bitmap bitmap = null;
        InputStream instream = null;

        try {
            instream = getInputStream(path);
            bitmap = BitmapFactory.decodeStream(instream);

        } catch (OutOfMemoryError oome) {
            EngineLog.error(TAG, "getBitmap fail! " + oome.toString());

        } catch (Exception e) {
            EngineLog.error(TAG, "getBitmap fail! " + e.toString());

        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (Exception e2) {

                }
            }
        }
        return bitmap;
    }

    /**
     * The caller's options object is changed: inDensity is set to inTargetDensity when the image
     * came from the current density folder.
     */
    public Bitmap generateBitmap(String name, BitmapFactory.Options options) {
        StringBuilder builder = new StringBuilder();
        boolean isDensityUse = getExtraResourceFolder(name, IMAGES_FOLDER_NAME, builder);
        String path = builder.toString();
        Bitmap bitmap = null;
        InputStream instream = null;

        try {
            instream = getInputStream(path);
            Rect padding = new Rect();
            if(isDensityUse) {
                options.inDensity = options.inTargetDensity;
            }
            bitmap = BitmapFactory.decodeStream(instream, padding, options);

        } catch (OutOfMemoryError oome) {
            EngineLog.error(TAG, "getBitmap fail! " + oome.toString());

        } catch (Exception e) {
            EngineLog.error(TAG, "getBitmap fail! " + e.toString());

        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (Exception e2) {

                }
            }

        }

        return bitmap;
    }

    /**
     * Pad wallpapers are decoded at their stored density, stretched to a square whose side is the
     * larger screen dimension, and centre-cropped to the screen. For example, on a 1600x2560
     * screen the image becomes 2560x2560 and is cropped from offset (480, 0) to 1600x2560.
     */
    public Bitmap getBitmap(InputStream instream, Rect padding, BitmapFactory.Options options, int wallpaperType) {
        Bitmap bitmap = null;
        if (wallpaperType == WALLPAPER_TYPE_PAD_LAND || wallpaperType == WALLPAPER_TYPE_PAD_PORTRAIT) {
            options.inDensity = options.inTargetDensity;
        }

        bitmap = BitmapFactory.decodeStream(instream, padding, options);

        if (wallpaperType == WALLPAPER_TYPE_PAD_LAND || wallpaperType == WALLPAPER_TYPE_PAD_PORTRAIT) {
            int screenWidth = (int) mRoot.evaluateExpression("screen_width");
            int screenHeight = (int) mRoot.evaluateExpression("screen_height");
            // Both target dimensions use the larger screen side, so the scaling ignores the
            // image's own aspect ratio.
            int newWidthAndHeight = Math.max(screenHeight, screenWidth);
            Bitmap bitmapResult = changeBitmapSize(bitmap,
                    newWidthAndHeight, newWidthAndHeight);
            // Halving the excess centres the crop; the offset is zero along the longer screen
            // side.
            int offsetX = (bitmapResult.getWidth() - screenWidth) / 2;
            int offsetY = (bitmapResult.getHeight() - screenHeight) / 2;
            bitmap = Bitmap.createBitmap(bitmapResult, offsetX, offsetY, screenWidth, screenHeight);
        }
        return bitmap;
    }

    /**
     * Wraps the decoded bitmap with the nine-patch padding the decoder writes into the Rect.
     * Returns null if the image is missing, fails to decode or runs out of memory.
     */
    public ResourceManager.BitmapInfo getBitmapInfo(String globalName, BitmapFactory.Options options, int wallpaperType) {
        StringBuilder builder = new StringBuilder();
        boolean isDensityUse = getExtraResourceFolder(globalName, IMAGES_FOLDER_NAME, builder);
        String path = builder.toString();
        EngineLog.info(TAG, "getBitmapInfo path " + path);
        ResourceManager.BitmapInfo bitmapInfo = null;
        InputStream instream = null;

        try {
            instream = getInputStream(path);
            Bitmap bitmap = null;
            Rect padding = new Rect();
            if(isDensityUse) {
                options.inDensity = options.inTargetDensity;
            }
            // For pad wallpaper types getBitmap also sets inDensity itself, so that adjustment
            // applies whatever folder the image came from.
            bitmap = getBitmap(instream, padding, options, wallpaperType);
            if (bitmap != null) {
                bitmapInfo = new ResourceManager.BitmapInfo(bitmap, padding);
            }

        } catch (OutOfMemoryError oome) {
            EngineLog.error(TAG, "getBitmapInfo fail! " + oome.toString());

        } catch (Exception e) {
            EngineLog.error(TAG, "getBitmapInfo fail! " + e.toString());

        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (Exception e2) {

                }
            }

        }
        return bitmapInfo;
    }

    /**
     * Uses the same density-folder search as bitmaps, and returns null if decoding fails or
     * throws.
     */
    public Movie getGifMovie(String globalName) {
        StringBuilder builder = new StringBuilder();
        getExtraResourceFolder(globalName, IMAGES_FOLDER_NAME, builder);
        String path = builder.toString();
        EngineLog.info(TAG, "getBitmapInfo path " + path);
        Movie movie = null;
        InputStream instream = null;

        try {
            instream = getInputStream(path);
            movie = Movie.decodeStream(instream);

        } catch (OutOfMemoryError oome) {
            EngineLog.error(TAG, "getBitmapInfo fail! " + oome.toString());

        } catch (Exception e) {
            EngineLog.error(TAG, "getBitmapInfo fail! " + e.toString());

        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (Exception e2) {

                }
            }

        }
        return movie;
    }

    /**
     * Scales oldBitmap to newWidth by newHeight with filtering. A non-positive size becomes 40
     * pixels. The old bitmap is recycled when its pixels differ from the result, so callers must
     * not use oldBitmap afterwards.
     */
    private Bitmap changeBitmapSize(Bitmap oldBitmap, int newWidth, int newHeight) {
        Bitmap newResizedBitmap = null;
        int oldWidth = oldBitmap.getWidth();
        int oldHeight = oldBitmap.getHeight();
        if (0 >= newWidth) {
            newWidth = 40;
        }
        if (0 >= newHeight) {
            newHeight = 40;
        }
        // Independent x and y factors, so the image is stretched rather than letterboxed. For
        // example, 1000x500 to 2560x2560 gives factors 2.56 and 5.12.
        float scaleWidth = ((float) newWidth) / oldWidth;
        float scaleHeight = ((float) newHeight) / oldHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        newResizedBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldWidth, oldHeight, matrix, true);
        // 以下的if语句为去掉缓存占用内存
        if (!oldBitmap.sameAs(newResizedBitmap)) {
            oldBitmap.recycle();
        }

        return newResizedBitmap;
    }

    /**
     * Returns the first path that exists on disk, logging each one that is missing, or null when
     * none exists.
     */
    private static String getAvailablePath(String... filePath) {
        for (String path : filePath) {
            File file = new File(path);
            if (file.exists()) {
                return path;
            }

            EngineLog.error(TAG, "getAvaliablePath fail!, not exists " + path);
        }

        return null;
    }

    /**
     * Safe to call more than once, since a second call finds the field already null; close errors
     * are ignored.
     */
    public void clear() {

        if (mResourcesZipFile != null) {
            try {
                mResourcesZipFile.close();
            } catch (IOException e) {

            }
            // After this, resourceExists returns false and getInputStream returns null until a zip
            // is set again.
            mResourcesZipFile = null;
            EngineLog.info(TAG, "clear mResourcesZipFile to null ");
        }
    }

    /**
     * @return resource path
     */
    public String getResourcePath() {
        return mResourcePath;
    }
}
