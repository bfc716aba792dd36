/*
 * Drives a tilt-controlled liquid simulation drawn over a background image. loadViews parses a
 * FluidsView element into one LiquidParam, builds an image view and a GL texture view, and starts
 * the tilt sensor. The GL callbacks create an offscreen renderer sized to the surface and start it
 * when needShow is set. While rendering, a timer pushes the shared LiquidParam to the offscreen
 * every 25 ms, so tilt changes and add, delete and color requests reach the renderer without a
 * direct call. Visibility, sleep, pause and rest events toggle needShow and stop the render and
 * timer; pause and rest also release the offscreen, and the water ratio and color are saved per
 * widget key.
 */
package app.fluids;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennevo.uiengine.resourceloader.ResourceManager;
import com.zennevo.uiengine.resourceloader.ThemeHelper;
import com.vivo.videoshortprocess.ImageProcessRenderEngine;
import com.vivo.videoshortprocess.LockScreenGLTextureView;
import com.vivo.videoshortprocess.videoprocess.EffectOffscreen;

import app.core.EngineWidgetRoot;
import app.effect.BaseViewSupport;
import app.expr.Expression;
import app.util.ClickStyle;
import app.util.EngineUtils;
import app.util.EngineLog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

public class FluidsEffectSupport extends BaseViewSupport {
    /**
     * Storage keys for values saved per widget key: the color is written by changeColor and the
     * ratio by the draw callback, and applyPersistedParams reads both back.
     */
    private static final String KEY_COLOR = "fluids_color";
    private static final String KEY_RATIO = "fluids_ratio";

    /**
     * Posted on the engine handler once the bitmap listener delivers a background; a missing or
     * recycled bitmap is skipped so the image view keeps what it shows.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (imageView != null && background != null && !background.isRecycled()) {
                imageView.setImageBitmap(background);
            }
        }
    };

    private FluidsGLView glView;
    private Bitmap background;
    private ImageView imageView;
    /**
     * One parameter object, created by parseLiquidParam and changed in place by the tilt listener
     * and by addWater, deleteWater and changeColor; the timer task and the draw callback read this
     * same object.
     */
    private ImageProcessRenderEngine.LiquidParam liquidParam;
    /**
     * True while the widget should be visible; the surface callbacks start rendering only when it
     * is set, so a surface created while hidden stays idle.
     */
    private boolean needShow;
    private String bgSrc;
    /**
     * Within this class, held only by the draw callback around the ratio sync and the render call.
     */
    protected Object lock = new Object();
    private Timer timer = null;
    private TimerTask timerTask = null;

    private TiltSensor tiltSensor;
    /**
     * Starts at (0, -100), and parseLiquidParam scales it by gravityScale, so gravityRatio 0.5
     * gives an initial (0, -50); after a tilt reading these hold the already scaled values.
     */
    private float gravityX = 0;
    private float gravityY = -100.0f;
    /**
     * Taken from the gravityRatio attribute, 1 when its expression parses to null.
     */
    private float gravityScale = 1.0f;

    private int waterColor;
    /**
     * -1 means no ratio known yet; applyPersistedParams reads the stored ratio only while it is -1.
     * Valid ratios are 0 to 1 inclusive.
     */
    private float waterRatio = -1;
    private ResourceManager.BitmapListener bitmapListener;
    /**
     * Exists only after a surface reports a positive size and is null again after release, so each
     * use checks it for null first.
     */
    private EffectOffscreen offscreen;
    /**
     * Size the current offscreen was built with; onChanged compares new sizes against these two
     * values.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private LockScreenGLTextureView.GLTextureViewCallback glCallback;

    public FluidsEffectSupport(Context context, EngineWidgetRoot root) {
        super(context, root);
    }

    /**
     * A cancelled java.util.Timer cannot schedule again and a cancelled TimerTask cannot be
     * rescheduled, so both fields are cleared here and initTimer builds new ones on the next
     * start.
     */
    private void cancelTimer() {
        try {
            TimerTask timerTask = this.timerTask;
            if (timerTask != null) {
                timerTask.cancel();
                this.timerTask = null;
            }
            Timer timer = this.timer;
            if (timer != null) {
                timer.cancel();
                this.timer.purge();
                this.timer = null;
            }
        } catch (Exception exception) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "cancelTimer ", exception);
        }
    }

    /**
     * Creates the listener once and reuses it; onPause and cleanUp drop it and the next load
     * builds another. On completion it stores the bitmap and reposts refreshRunnable, removing a
     * pending copy first so back-to-back completions refresh only once.
     */
    private void ensureBitmapListener() {
        if (this.bitmapListener == null) {
            this.bitmapListener = new ResourceManager.BitmapListener() {
                @Override
                public void completed(Bitmap bitmap) {
                    background = bitmap;
                    engine.getHandler().removeCallbacks(refreshRunnable);
                    engine.getHandler().post(refreshRunnable);
                }
            };
        }
    }

    /**
     * Returns the cached background without asking the resource manager again. Otherwise the
     * manager's return value is used now, and the listener may later replace background and
     * refresh the image view. Empty src or any exception gives null.
     */
    private Bitmap loadBitmap(String src) {
        if (background != null) {
            return background;
        }
        try {
            if (TextUtils.isEmpty(src)) {
                EngineLog.error("FluidsEffectSupport", "getBitmap fail for null src");
                return null;
            }
            ensureBitmapListener();
            return engine.getResourceManager().getBitmap(src, 0, this.bitmapListener);
        } catch (Exception error) {
            EngineLog.debug("FluidsEffectSupport", "getBitmapFromPath error: " + error);
            return null;
        }
    }

    /**
     * Turns a brace-wrapped, comma-separated list such as "{0.1, 0.5, 0.9}" into {0.1f, 0.5f,
     * 0.9f}. Input without both braces or without a comma gives null. An empty entry stays 0, so
     * "{1,,2}" gives {1, 0, 2}. A non-numeric entry throws NumberFormatException, which the catch
     * in parseLiquidParam turns into a failed load.
     */
    private float[] parseCoordinates(String coordinates) {
        String trimmed = coordinates.trim();
        if (TextUtils.isEmpty(trimmed)) {
            EngineLog.error("FluidsEffectSupport", "getCoordinates expression is null!");
            return null;
        } else if (!trimmed.startsWith("{") || !trimmed.endsWith("}") || !trimmed.contains(",")) {
            return null;
        } else {
            // String.split drops trailing empty strings, so "{,}" yields an empty array and the
            // length check returns null, while "{1,2,}" yields {1, 2}.
            String[] coordinateStrs = trimmed.substring(1, trimmed.length() - 1).split(",");
            float[] coordinateArray = new float[coordinateStrs.length];
            if (coordinateStrs.length == 0) {
                return null;
            }
            for (int i = 0; i < coordinateStrs.length; i++) {
                String str = coordinateStrs[i];
                if (!TextUtils.isEmpty(str)) {
                    coordinateArray[i] = Float.parseFloat(str.trim());
                }
            }
            return coordinateArray;
        }
    }

    /**
     * Sets the view to GONE, stops rendering and the timer, and hides the scene; does nothing
     * before initGLView has created the view.
     */
    private void hideView() {
        try {
            if (this.glView != null) {
                this.glView.setVisibility(View.GONE);
                stopRender();
                this.engine.hideScene();
            }
        } catch (Exception exception) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "hideView", exception);
        }
    }

    /**
     * Needs parseLiquidParam to have run: the image view shows the background loaded there, and
     * the callbacks read liquidParam. The views are created here but not placed in a layout; the
     * getters expose them.
     */
    private void initGLView() {
        try {
            initImageView();
            this.glView = new FluidsGLView(this.context);
            this.glCallback = new LockScreenGLTextureView.GLTextureViewCallback() {
                @Override
                public void onCreated() {
                    try {
                        // Sizes the offscreen to the engine's screen size; onChanged rebuilds it
                        // if the surface reports a different size.
                        FluidsEffectSupport.this.surfaceWidth = FluidsEffectSupport.this.engine.getScreenWidth();
                        FluidsEffectSupport.this.surfaceHeight = FluidsEffectSupport.this.engine.getScreenHeight();
                        FluidsEffectSupport.this.initOffscreen(FluidsEffectSupport.this.surfaceWidth, FluidsEffectSupport.this.surfaceHeight);
                        // Starts rendering here only when the widget was shown before the surface
                        // existed, since showGLView could not start it without an offscreen.
                        if (FluidsEffectSupport.this.needShow) {
                            FluidsEffectSupport.this.renderWithParam(40960, FluidsEffectSupport.this.liquidParam);
                        }
                        EngineLog.info("FluidsEffectSupport", "GLSurfaceViewCallback onCreated:  width:" + FluidsEffectSupport.this.surfaceWidth + " height:" + FluidsEffectSupport.this.surfaceHeight + ", mNeedShow " + FluidsEffectSupport.this.needShow);
                    } catch (Exception e) {
                        EngineLog.errorWithThrowable("FluidsEffectSupport", "onCreated", e);
                    }
                }

                @Override
                public void onChanged(int width, int height) {
                    try {
                        // Rebuilds only when no offscreen exists or the size really changed, so a
                        // repeated callback with the same size keeps the running offscreen.
                        // Release must come before init because initOffscreen does nothing while
                        // an offscreen exists.
                        if (FluidsEffectSupport.this.offscreen == null || FluidsEffectSupport.this.surfaceWidth != width || FluidsEffectSupport.this.surfaceHeight != height) {
                            FluidsEffectSupport.this.surfaceWidth = width;
                            FluidsEffectSupport.this.surfaceHeight = height;
                            FluidsEffectSupport.this.releaseOffscreen();
                            FluidsEffectSupport.this.initOffscreen(FluidsEffectSupport.this.surfaceWidth, FluidsEffectSupport.this.surfaceHeight);
                            if (FluidsEffectSupport.this.needShow) {
                                FluidsEffectSupport.this.renderWithParam(40960, FluidsEffectSupport.this.liquidParam);
                            }
                            EngineLog.info("FluidsEffectSupport", "GLSurfaceViewCallback onChanged: init screen width:" + width + " height:" + height + ", mNeedShow " + FluidsEffectSupport.this.needShow);
                        }
                    } catch (Exception e) {
                        EngineLog.errorWithThrowable("FluidsEffectSupport", "onChanged", e);
                    }
                }

                @Override
                public void onDrawFrame() {
                    try {
                        synchronized (FluidsEffectSupport.this.lock) {
                            // When the liquid's current ratio differs from the last seen value,
                            // adopts it and saves it under KEY_RATIO; values outside 0 to 1, such
                            // as the -1 placeholder, are adopted but not saved.
                            if (!(FluidsEffectSupport.this.liquidParam == null || FluidsEffectSupport.this.waterRatio == FluidsEffectSupport.this.liquidParam.currentWaterRatio)) {
                                EngineLog.info("FluidsEffectSupport", "draw: waterRatio  mCurrentWaterRatio " + FluidsEffectSupport.this.waterRatio + " change to mLiquidParam.currentWaterRatio " + FluidsEffectSupport.this.liquidParam.currentWaterRatio);
                                FluidsEffectSupport.this.waterRatio = FluidsEffectSupport.this.liquidParam.currentWaterRatio;
                                if (FluidsEffectSupport.this.isValidRatio(FluidsEffectSupport.this.waterRatio)) {
                                    EngineUtils.saveStringToFile(FluidsEffectSupport.KEY_RATIO, String.valueOf(FluidsEffectSupport.this.waterRatio), FluidsEffectSupport.this.engine.getWidgetKey());
                                }
                            }
                            // Skips drawing when no offscreen exists or its render has ended.
                            if (!(FluidsEffectSupport.this.offscreen == null || FluidsEffectSupport.this.offscreen.isRenderEnded())) {
                                FluidsEffectSupport.this.offscreen.render(0);
                            }
                        }
                    } catch (Exception e) {
                        EngineLog.errorWithThrowable("FluidsEffectSupport", "onDrawFrame", e);
                    }
                }

                @Override
                public void onDestroyed() {
                    // Drops the offscreen together with the surface so the next onCreated or
                    // onChanged builds a fresh one.
                    if (FluidsEffectSupport.this.offscreen != null) {
                        FluidsEffectSupport.this.offscreen.releaseResources();
                        FluidsEffectSupport.this.offscreen = null;
                    }
                }
            };
            this.glView.initWithCallback(this.context, this.glCallback);

        } catch (Exception e) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "initGLView", e);
        }
    }

    /**
     * Tilt readings are multiplied by gravityScale and written straight into liquidParam, and the
     * timer task then pushes them to the renderer. With gravityRatio 2, a reading of (1, -9.8)
     * becomes (2, -19.6). Without a LiquidParam the readings are kept in the fields only.
     */
    private void initSensor(Context context) {
        try {
            this.tiltSensor = new TiltSensor(context);
            this.tiltSensor.setListener(new TiltSensor.TiltListener() {
                @Override
                public void onTilt(float gravityX, float gravityY) {
                    FluidsEffectSupport.this.gravityX = gravityX * FluidsEffectSupport.this.gravityScale;
                    FluidsEffectSupport.this.gravityY = gravityY * FluidsEffectSupport.this.gravityScale;
                    if (FluidsEffectSupport.this.liquidParam != null) {
                        FluidsEffectSupport.this.liquidParam.gravityX = FluidsEffectSupport.this.gravityX;
                        FluidsEffectSupport.this.liquidParam.gravityY = FluidsEffectSupport.this.gravityY;
                    }
                }
            });
        } catch (Exception exception) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "initSensor", exception);
        }
    }

    /**
     * Synchronized so concurrent callers do not create two timers; an existing timer and task are
     * reused, so a second call while both exist changes nothing.
     */
    private synchronized void initTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
        }
        if (this.timerTask == null) {
            // Pushes the current liquid parameters to the renderer and requests a frame when needed
            this.timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Re-sends the whole parameter object on each tick, so pending tilt, add,
                    // delete and color changes reach the offscreen within one period; a frame is
                    // requested only when needFresh is positive.
                    if (FluidsEffectSupport.this.offscreen != null && FluidsEffectSupport.this.liquidParam != null && FluidsEffectSupport.this.glView != null) {
                        FluidsEffectSupport.this.offscreen.setEffectParam(40960, FluidsEffectSupport.this.liquidParam);
                        if (FluidsEffectSupport.this.liquidParam.needFresh > 0) {
                            FluidsEffectSupport.this.glView.requestRender();
                        }
                    }
                }
            };
        }
    }

    private boolean isValidRatio(float ratio) {
        return ratio >= 0.0f && ratio <= 1.0f;
    }

    /**
     * Reads the FluidsView child of root into a new LiquidParam and returns true only when it and
     * its CircleShape child exist. When an expression parses to null the defaults are gravityRatio
     * 1, viscosity 0.1, waterAlpha 1 and waterAlphaThreshold 0.7; CircleShape defaults to x 0.7, y
     * 1.5, radius 0.1. Any exception is logged and returns false, keeping the fields already
     * assigned.
     */
    private boolean parseLiquidParam(Element root) {
        try {
            Element fluidsElement = findChildElement(root, "FluidsView");
            if (fluidsElement == null) {
                EngineLog.info("FluidsEffectSupport", "loadFluidsView do not find FluidsTag");
                return false;
            }
            this.bgSrc = fluidsElement.getAttribute("bgSrc");
            // Starts the background load early so initImageView can show it; a null result may be
            // filled in later by the listener.
            this.background = loadBitmap(this.bgSrc);
            this.liquidParam = new ImageProcessRenderEngine.LiquidParam();
            Expression expr = Expression.parse(fluidsElement.getAttribute("gravityRatio"), this.engine);
            this.gravityScale = expr == null ? 1.0f : (float) expr.evaluate(this.engine.getVariables());
            this.liquidParam.gravityX = this.gravityX * this.gravityScale;
            this.liquidParam.gravityY = this.gravityY * this.gravityScale;
            this.waterColor = ClickStyle.parse(fluidsElement).evaluate(this.engine.getVariables());
            this.liquidParam.LiquidColor = this.waterColor;
            expr = Expression.parse(fluidsElement.getAttribute("viscosity"), this.engine);
            this.liquidParam.viscosity = expr == null ? 0.1f : (float) expr.evaluate(this.engine.getVariables());
            expr = Expression.parse(fluidsElement.getAttribute("waterAlpha"), this.engine);
            this.liquidParam.waterAlpha = expr == null ? 1.0f : (float) expr.evaluate(this.engine.getVariables());
            expr = Expression.parse(fluidsElement.getAttribute("waterAlphaThreshold"), this.engine);
            this.liquidParam.waterAlphaThreshold = expr == null ? 0.7f : (float) expr.evaluate(this.engine.getVariables());
            Element circleShapeElement = findChildElement(fluidsElement, "CircleShape");
            if (circleShapeElement == null) {
                EngineLog.info("FluidsEffectSupport", "load circleShapeElement do not find circleShapeElement");
                return false;
            }
            float x = EngineUtils.getFloatAttribute(circleShapeElement, "xPosition", 0.7f);
            float y = EngineUtils.getFloatAttribute(circleShapeElement, "yPosition", 1.5f);
            float radius = EngineUtils.getFloatAttribute(circleShapeElement, "radius", 0.1f);
            this.liquidParam.addWaterCenterX = x;
            this.liquidParam.addWaterCenterY = y;
            this.liquidParam.addWaterRadius = radius;
            // Restores the last saved ratio, or -1 when none is stored; -1 makes
            // applyPersistedParams read the file again when rendering starts.
            float persistValue = EngineUtils.getFloatFromFile(KEY_RATIO, this.engine.getWidgetKey(), -1.0f);
            this.waterRatio = persistValue;
            this.liquidParam.currentWaterRatio = persistValue;
            this.liquidParam.isAddWater = false;
            this.liquidParam.isDeleteWater = false;
            this.liquidParam.updateRate = 40;

            this.liquidParam.effectTime = 9500;
            this.liquidParam.intensity = 1.0f;
            List<Element> fluidsZoneElements = EngineUtils.getChildElementsByTag(fluidsElement, "FluidsZone");
            // Only the first FluidsZone becomes the container outline; any further ones are
            // ignored.
            if (fluidsZoneElements != null && fluidsZoneElements.size() > 0) {
                String coor = EngineUtils.getStringAttribute(fluidsZoneElements.get(0), "vertexCoordinates");
                float[] floatCoor = parseCoordinates(coor);
                this.liquidParam.waterContainer = new ImageProcessRenderEngine.Wall();
                this.liquidParam.waterContainer.shapeArray = floatCoor;
                this.liquidParam.waterContainer.density = 0.0f;
            }
            List<Element> stationElements = EngineUtils.getChildElementsByTag(fluidsElement, "StationaryObject");
            // Each StationaryObject becomes one wall, in document order, with zero density.
            if (stationElements != null && stationElements.size() > 0) {
                int count = stationElements.size();
                this.liquidParam.walls = new ImageProcessRenderEngine.Wall[count];
                for (int i = 0; i < count; i++) {
                    Element e = stationElements.get(i);
                    ImageProcessRenderEngine.Wall wall = new ImageProcessRenderEngine.Wall();
                    String str = EngineUtils.getStringAttribute(e, "vertexCoordinates");
                    wall.shapeArray = parseCoordinates(str);
                    wall.density = 0.0f;
                    this.liquidParam.walls[i] = wall;
                }
            }

            EngineLog.info("FluidsEffectSupport", "parseLiquidParam mLiquidParam.gravityX " + this.liquidParam.gravityX + ", mLiquidParam.gravityY " + this.liquidParam.gravityY + ", waterColor " + this.liquidParam.LiquidColor + ",mLiquidParam.viscosity " + this.liquidParam.viscosity + ", mLiquidParam.waterAlpha " + this.liquidParam.waterAlpha + ",mLiquidParam.waterAlphaThreshold " + this.liquidParam.waterAlphaThreshold + ", xPosition " + this.liquidParam.addWaterCenterX + ", yPosition " + this.liquidParam.addWaterCenterY + ", radius " + this.liquidParam.addWaterRadius + ", persistValue" + persistValue);
            return true;
        } catch (Exception exception) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "parseLiquidParam", exception);
            return false;
        }
    }

    /**
     * Clearing the field lets initOffscreen create a new offscreen later.
     */
    private void releaseOffscreen() {
        try {
            if (this.offscreen != null){
                offscreen.releaseResources();
                this.offscreen = null;
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "releaseResources", e);
        }
    }

    /**
     * The ratio is read only while waterRatio is still -1. A valid stored ratio is loaded;
     * otherwise currentWaterRatio stays -1. The stored color is read on every call and falls back
     * to the current waterColor.
     */
    private void applyPersistedParams() {
        if (this.liquidParam != null) {
            if (-1.0f == this.waterRatio) {
                float persistRatio = EngineUtils.getFloatFromFile(KEY_RATIO, this.engine.getWidgetKey(), -1.0f);
                if (isValidRatio(persistRatio) && this.waterRatio != persistRatio) {
                    this.waterRatio = persistRatio;
                }
                this.liquidParam.currentWaterRatio = this.waterRatio;
            }

            // Picks up a color saved by changeColor, keeping the current color when nothing is
            // stored.
            this.waterColor = EngineUtils.getIntFromFile(KEY_COLOR, this.engine.getWidgetKey(), this.waterColor);
            this.liquidParam.LiquidColor = this.waterColor;
        }
    }

    /**
     * Sets the view to VISIBLE and starts rendering. Without a surface yet, the offscreen is
     * null and the GL callbacks start rendering later.
     */
    private void showGLView() {
        try {
            if (this.glView != null && this.liquidParam != null) {
                this.glView.setVisibility(View.VISIBLE);
                renderWithParam(40960, this.liquidParam);
                this.engine.showScene();
            }
        } catch (Exception exception) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "showGLView", exception);
        }
    }

    /**
     * Runs the task at once and then every 25 ms until cancelTimer.
     */
    private void startTimer() {
        try {
            initTimer();
            if (!(this.timer == null || this.timerTask == null)) {
                this.timer.schedule(this.timerTask, 0, 25);
            }
        } catch (Exception exception) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "startTimer", exception);
        }
    }

    /**
     * Requests a new drop by raising isAddWater on the shared parameters, which the timer then
     * delivers. An argument equal to -1 counts as missing and nothing changes. The flag is not
     * cleared here.
     */
    public void addWater(float x, float y, float radius) {
        String log;
        if (this.liquidParam == null || -1.0f == x || -1.0f == y || -1.0f == radius) {
            log = "addWater param is null or other illegal ,just return";
        } else {
            this.liquidParam.addWaterCenterX = x;
            this.liquidParam.addWaterCenterY = y;
            this.liquidParam.addWaterRadius = radius;
            this.liquidParam.isAddWater = true;
            log = "addWater , x " + x + ", y " + y + ", radius " + radius + ", currentRatio " + this.liquidParam.currentWaterRatio;
        }
        EngineLog.info("FluidsEffectSupport", log);
    }

    /**
     * Saves the color only when it differs from the one in liquidParam, so repeating a color
     * writes nothing; applyPersistedParams restores it when rendering next starts.
     */
    public void changeColor(int color) {
        String log;
        if (this.liquidParam == null) {
            log = "changeColor parm is null, just return";
        } else {
            if (color != this.liquidParam.LiquidColor) {
                this.liquidParam.LiquidColor = color;
                EngineUtils.saveStringToFile(KEY_COLOR, String.valueOf(color), this.engine.getWidgetKey());
            }
            log = "changeColor " + color;
        }
        EngineLog.info("FluidsEffectSupport", log);
    }

    /**
     * Stores the removal radius in addWaterRadius, the same field addWater uses, and raises
     * isDeleteWater for the timer to deliver.
     */
    public void deleteWater(float radius) {
        String log;
        if (this.liquidParam == null) {
            log = "deleteWater param is null ,just return";
        } else {
            this.liquidParam.addWaterRadius = radius;
            this.liquidParam.isDeleteWater = true;
            log = "deleteWater radius " + radius + ", currentRatio " + this.liquidParam.currentWaterRatio;
        }
        EngineLog.info("FluidsEffectSupport", log);
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    public FluidsGLView getGLView() {
        return this.glView;
    }

    /**
     * Ignores zero or negative sizes and does nothing while an offscreen already exists, so a
     * resize needs releaseOffscreen first.
     */
    public void initOffscreen(int surfaceWidth, int surfaceHeight) {
        try {
            if (surfaceWidth > 0 && surfaceHeight > 0) {
                if (this.offscreen == null) {
                    this.offscreen = new EffectOffscreen(this.context);
                    this.offscreen.init(surfaceWidth, surfaceHeight);
                }
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "initScreen", e);
        }
    }

    /**
     * Builds a full-size, centered, crop-scaled view; a background that is not loaded yet is set
     * later by refreshRunnable.
     */
    private void initImageView() {
        this.imageView = new ImageView(this.context);
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (this.background != null && !this.background.isRecycled()) {
            this.imageView.setImageBitmap(this.background);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.imageView.setLayoutParams(params);
    }

    /**
     * The GL view is built only after parsing succeeds because its callbacks rely on liquidParam.
     */
    public boolean loadFluidsView(Element root) {
        if (parseLiquidParam(root)) {
            initGLView();
            return true;
        }
        EngineLog.info("FluidsEffectSupport", "load fluids view fail");
        return false;
    }

    /**
     * Hands the release to the view's event queue rather than releasing here; with no GL view
     * nothing is released.
     */
    public void releaseGL() {
        try {
            if (this.glView != null) {
                this.glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        releaseOffscreen();
                        EngineLog.info("FluidsEffectSupport", "release");
                    }
                });
            }
        } catch (Exception error) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "release", error);
        }
    }

    /**
     * Only entering rest stops the render and releases the offscreen; leaving rest only logs.
     */
    @Override
    public void onRest(boolean resting) {
        if (resting) {
            stopRender();
            releaseGL();
        }
        EngineLog.info("FluidsEffectSupport", "onRest : " + resting);
    }

    /**
     * Clearing needShow keeps later surface callbacks from restarting the render while the screen
     * is off.
     */
    @Override
    public void onSleep() {
        EngineLog.info("FluidsEffectSupport", "onScreenTurnedOff");
        hideView();
        this.needShow = false;
    }

    /**
     * Restores the saved ratio and color into liquidParam first, then starts the timer and the
     * offscreen. Without an offscreen only the restore happens; the surface callbacks call this
     * again once one exists, if needShow is set.
     */
    public void renderWithParam(int type, ImageProcessRenderEngine.LiquidParam param) {
        try {
            EngineLog.info("FluidsEffectSupport", "rendByParam mEffectOffscreen " + this.offscreen + ", mCurrentWaterRatio " + this.waterRatio);
            applyPersistedParams();
            if (this.offscreen != null) {
                startTimer();
                this.offscreen.start(type, param);
            }
        } catch (Exception exception) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "rendByParam", exception);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        EngineLog.info("FluidsEffectSupport", "onKeyguardVisibilityChanged " + visible);
        if (!visible) {
            hideView();
            this.needShow = false;
            return;
        }
        this.needShow = true;
        showGLView();
    }

    /**
     * stopRender and releaseGL run before glView is cleared because releaseGL needs the view to
     * queue its release.
     */
    @Override
    public void cleanUp() {
        EngineLog.info("FluidsEffectSupport", "cleanUp");
        stopRender();
        releaseGL();
        if (this.glView != null) {
            this.glView = null;
        }
        this.bitmapListener = null;
    }

    @Override
    public void loadViews(Element root) {
        // The tilt sensor is created only after a successful load, so readings have a LiquidParam
        // to write into.
        if (loadFluidsView(root)) {
            initSensor(this.context);
        }
    }

    @Override
    protected void onElementLoaded(String name) {
        // Reports the fluids lock screen type when a FluidsView element has been loaded.
        if (name.equals("FluidsView")) {
            ThemeHelper.getInstance().updateLockScreenType("fluids");
        }
    }

    /**
     * Stops the offscreen and cancels the timer so no more parameters are pushed; the timer is
     * cancelled even when no offscreen exists.
     */
    public void stopRender() {
        try {
            if (this.offscreen != null) {
                this.offscreen.stop();
                EngineLog.info("FluidsEffectSupport", "stopRend stop ");
            }
            cancelTimer();
        } catch (Exception exception) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "stopRend", exception);
        }
    }

    /**
     * needShow is cleared first so surface callbacks during the pause do not restart rendering,
     * and the offscreen release is queued before the view pauses. The dropped bitmap listener is
     * rebuilt by loadBitmap when needed.
     */
    @Override
    public void onPause() {
        try {
            this.needShow = false;
            EngineLog.info("FluidsEffectSupport", "onPause, mCurrentWaterRatio " + this.waterRatio);
            hideView();
            releaseGL();
            if (this.glView != null) {
                this.glView.onPause();
            }
            if (this.tiltSensor != null) {
                this.tiltSensor.stop();
            }
            if (this.bitmapListener != null) {
                this.bitmapListener = null;
            }
        } catch (Exception exception) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "onPause", exception);
        }
    }

    /**
     * needShow is set before the view resumes so a following surface callback starts rendering;
     * showGLView also tries at once, which starts rendering only if an offscreen already exists.
     */
    @Override
    public void onResume() {
        try {
            EngineLog.info("FluidsEffectSupport", "resume, mCurrentWaterRatio " + this.waterRatio);
            this.needShow = true;
            if (this.glView != null) {
                this.glView.onResume();
            }
            showGLView();
            if (this.tiltSensor != null) {
                this.tiltSensor.start();
            }
        } catch (Exception exception) {
            EngineLog.errorWithThrowable("FluidsEffectSupport", "onResume", exception);
        }
    }
}
