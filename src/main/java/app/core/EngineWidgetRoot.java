/*
 * Hosts a manifest-defined keyguard scene and drives its lifecycle. The constructors pick a
 * resource loader, build the variable store, frame-rate controller, render loop and view manager,
 * and measure the screen to choose an aspect ratio. loadManifest then fetches the manifest for
 * that ratio, and applyManifest builds the widget tree, animations, external command triggers and
 * variable updaters from it. startWidget starts these parts and runs a first frame; after that the
 * render loop calls dispatchFrame and renderFrame, and touches arrive through onTouchEvent and
 * handleTouch, which publish positions as expression variables. pauseAll, onResume,
 * stopRenderThread, destroy and release pause, restart and tear the parts down.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zennevo.uiengine.facade.FtKeyguardFacade;
import com.zennevo.uiengine.resourceloader.KeyguardResourceLoader;
import com.zennevo.uiengine.resourceloader.LifecycleResourceManager;
import com.zennevo.uiengine.resourceloader.ResourceLoader;
import com.zennevo.uiengine.resourceloader.ResourceManager;
import com.zennevo.uiengine.resourceloader.ThemeHelper;

import app.animator.Animation;
import app.animator.AnimationManager;
import command.CommandTrigger;
import command.TriggerList;
import app.effect.EngineViewManager;
import app.effect.FuntouchKeyguardView;
import app.fluids.FluidsEffectSupport;
import app.graphics.TouchListener;
import app.monitor.BatteryReceiver;
import app.monitor.MusicStateUpdater;
import app.monitor.StepValueUpdater;
import app.monitor.SystemUpdater;
import app.monitor.TimeUpdater;
import app.monitor.UpdaterManager;
import app.monitor.WeatherVariableUpdater;
import app.ui.Binding;
import app.ui.FramerateController;
import app.ui.Tickable;
import app.ui.TransparencyWidget;
import app.ui.UnlockerWidget;
import app.ui.VideoWidget;
import app.ui.WidgetException;
import app.ui.WidgetFactory;
import app.ui.WidgetGroup;
import app.util.DeviceUtils;
import app.util.EngineUtils;
import app.util.EngineLog;
import app.util.HandlerThreadHolder;
import app.util.RingerHelper;
import app.util.ThemeTracker;
import app.data.DataVariable;
import app.data.EvalContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EngineWidgetRoot {
    private RingerHelper ringerHelper;
    private EngineViewManager viewManager;
    private PathUtilParser pathUtilParser;
    public boolean interactive;
    private boolean landscapePad;
    private boolean portraitPad;
    private Context appContext;
    private Context engineContext;
    /**
     * Timestamp of the last dispatchFrame call, returned by getFrameTime; startWidget and onResume
     * feed it SystemClock.elapsedRealtime().
     */
    private long frameTime;
    protected RendererController frameLoop;
    private TriggerList externalCommands;
    private WidgetFactory widgetFactory;
    protected WidgetGroup sceneRoot;
    private Handler mainHandler;
    private FrameRateController frameController;
    /**
     * Cleared on every touch down and up, then set from intercept_sys_touch on each dispatchFrame
     * while that variable holds a value; read through isTouchIntercepted.
     */
    private boolean touchIntercepted;
    /**
     * Set by stopRenderThread and cleared by startWidget; while it is set, dispatchFrame,
     * renderFrame, handleTouch and applySceneIndex do nothing.
     */
    private boolean renderStopped;
    /**
     * True only while renderFrame is drawing; reported by isRendering.
     */
    private boolean rendering;
    /**
     * Built in applyManifest, so the scale and size getters and touch handling need a loaded
     * manifest first.
     */
    private RootDisplay layoutMetrics;
    private ResourceManager resourceManager;
    /**
     * Expression variables registered in variableStore by initialize; handleTouch writes the touch
     * ones so manifest expressions can read the current position and where and when the gesture
     * began.
     */
    private DataVariable interceptSysTouch;
    private DataVariable touchY;
    private DataVariable touchX;
    private DataVariable touchBeginY;
    private DataVariable touchBeginX;
    private DataVariable touchBeginTime;
    protected UpdaterManager variableUpdater;
    protected AnimationManager animationManager;
    private EvalContext variableStore;
    private Vibrator vibrator;
    private String widgetId;
    private FtKeyguardFacade keyguardFacade;
    private ArrayList<Tickable> frameListeners = new ArrayList<>();
    /**
     * 16:9 by default; configureScreenScale may replace it, and loadManifest passes it to the
     * resource manager to pick the manifest.
     */
    protected float aspectRatio = 1.7777778f;
    /**
     * Overridden by the manifest's vibrate attribute when present; any value other than a
     * case-insensitive "true" turns vibrateTick off.
     */
    private boolean vibrateEnabled = true;
    /**
     * Called by handleTouch after the widget tree, with a null view argument.
     */
    private List<View.OnTouchListener> touchListeners = new ArrayList<>();
    /**
     * Posted with a delay by scheduleDismiss and performUnlock, and removed by cancelDismiss.
     * When it runs, it dismisses the keyguard.
     */
    Runnable dismissCallback = new Runnable() {
        public void run() {
            EngineWidgetRoot.this.dismissKeyguard();
        }
    };
    private TransparencyWidget transparencyWidget = null;
    /**
     * Triggers added through addExternalCommand; release empties the list.
     */
    private ArrayList<CommandTrigger> externalCommandList;
    /**
     * Tasks posted through postTask, also kept here so destroy can run any that are still queued.
     */
    private ConcurrentLinkedQueue<Runnable> pendingTasks;
    /**
     * Stays false on tablets, because the check runs only when DeviceUtils.isTablet returns false.
     */
    public boolean foldScreen;

    /**
     * Runs the four-argument constructor, which first sets keyguardFacade to null, and only then
     * stores the facade and the widget id, so the facade is still null during initialize. widgetId
     * is set only here, and getWidgetKey reads it.
     */
    public EngineWidgetRoot(final Context context, final String wid, final FtKeyguardFacade keyguardImp, final boolean isUnLinked, final boolean isMiWallpaper) {
        this(context, wid, isUnLinked, isMiWallpaper);
        this.widgetId = wid;
        this.keyguardFacade = keyguardImp;
    }

    /**
     * Creates the task and command queues before initialize, reads the fold state from the current
     * configuration, and loads resources through createResourceLoader, which a subclass can
     * override.
     */
    public EngineWidgetRoot(final Context context, final String wid, final boolean isUnLinked, final boolean isMiWallpaper) {
        keyguardFacade = null;
        externalCommandList = new ArrayList<CommandTrigger>();
        pendingTasks = new ConcurrentLinkedQueue<Runnable>();
        if (!DeviceUtils.isTablet()) {
            foldScreen = EngineUtils.isUnFoldScreen(context.getResources().getConfiguration());
        }
        EngineLog.info("EngineWidgetRoot", "id fold screen:" + foldScreen);
        initialize(context, createResourceLoader(wid), isUnLinked, isMiWallpaper);
    }

    /**
     * Walks the widget tree depth first and hands unlocker to each UnlockerWidget leaf. A child
     * that is a WidgetGroup is only descended into, even if it is also an UnlockerWidget. A null
     * group, as before a manifest is applied, does nothing.
     */
    private void attachRecursive(final WidgetGroup viewGroup, final UnlockerWidget unlocker) {
        if (viewGroup != null) {
            for (final Binding element : viewGroup.getChildren()) {
                if (element instanceof WidgetGroup) {
                    attachRecursive((WidgetGroup) element, unlocker);
                }
                else {
                    if (!(element instanceof UnlockerWidget)) {
                        continue;
                    }
                    ((UnlockerWidget) element).attachTarget(unlocker);
                }
            }
        }
    }

    /**
     * Order matters: frameController is created before initFrameLoop because the renderer is built
     * around it, and variableStore exists before the DataVariables that register in it. When the
     * engine package context is null, screen scaling, the vibrator and the ringer helper are
     * skipped, so aspectRatio keeps its default and vibrateTick does nothing.
     */
    private void initialize(final Context context, final ResourceLoader resourceLoader, final boolean isUnLinked, final boolean isMiWallpaper) {
        this.engineContext = this.createEngineContext(context);
        resourceLoader.setLocale(context.getResources().getConfiguration().locale);
        this.resourceManager = new LifecycleResourceManager(resourceLoader, DateUtils.DAY_IN_MILLIS, DateUtils.HOUR_IN_MILLIS);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.variableStore = new EvalContext();
        this.widgetFactory = this.createWidgetFactory();
        this.frameController = new FrameRateController();
        this.initFrameLoop();
        this.variableUpdater = new UpdaterManager(this);
        this.touchY = new DataVariable("touch_y", this.variableStore);
        this.touchX = new DataVariable("touch_x", this.variableStore);
        this.touchBeginTime = new DataVariable("touch_begin_time", this.variableStore);
        this.touchBeginY = new DataVariable("touch_begin_y", this.variableStore);
        this.touchBeginX = new DataVariable("touch_begin_x", this.variableStore);
        this.interceptSysTouch = new DataVariable("intercept_sys_touch", this.variableStore);
        if (this.engineContext != null) {
            // Unlinked widgets pass the wallpaper flag through; linked ones pass false for both
            // flags.
            if (isUnLinked) {
                this.configureScreenScale(this.engineContext, true, isMiWallpaper);
            }
            else {
                this.configureScreenScale(this.engineContext, false, false);
            }
            if (this.vibrator == null) {
                this.vibrator = (Vibrator) this.engineContext.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (this.ringerHelper == null) {
                this.ringerHelper = new RingerHelper(this.engineContext);
            }
        }
        this.viewManager = new EngineViewManager(this.engineContext, this);
        this.pathUtilParser = new PathUtilParser(this);
    }

    /**
     * Reads the real display size in pixels with getRealSize, which does not subtract system
     * decorations.
     */
    private void configureScreenScale(final Context context, final boolean isUnLinked, final boolean isMiWallpaper) {
        final Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            final Point size = new Point(1, 1);
            defaultDisplay.getRealSize(size);
            final int y = size.y;
            final int x = size.x;
            // integer ratio: only screens at least twice as tall as wide replace the default
            if (y / x > 1) {
                // For 1080 x 2400, 2400 / 1080 is 2 in integer division, so aspectRatio becomes
                // about 2.22. For 1080 x 1920 the quotient is 1 and 16:9 stays, and a landscape
                // size gives 0 and also keeps the default.
                aspectRatio = y * 1.0f / x * 1.0f;
            }
            // Unlinked widgets ignore the measured ratio and use a fixed value, 1000 or 2000
            // depending on the wallpaper flag.
            if (isUnLinked) {
                if (isMiWallpaper) {
                    aspectRatio = 1000.0f;
                }
                else {
                    aspectRatio = 2000.0f;
                }
            }
        }
        catch (Exception ex) {
            EngineLog.debug("EngineWidgetRoot", "getRealSize fail!");
        }
    }

    /**
     * A missing or empty useVariableUpdater attribute installs the default set from
     * registerVariableUpdaters; otherwise the attribute text is handed to the updater manager to
     * configure.
     */
    private void setupVariableUpdater(final Element element) {
        final String attribute = element.getAttribute("useVariableUpdater");
        if (TextUtils.isEmpty(attribute)) {
            this.registerVariableUpdaters();
            return;
        }
        this.variableUpdater.parseConfig(attribute);
    }

    /**
     * Mirrors attachRecursive, calling detachTarget on the same UnlockerWidget leaves.
     */
    private void detachRecursive(final WidgetGroup viewGroup, final UnlockerWidget unlocker) {
        if (viewGroup != null) {
            for (final Binding element : viewGroup.getChildren()) {
                if (element instanceof WidgetGroup) {
                    detachRecursive((WidgetGroup) element, unlocker);
                }
                else {
                    if (!(element instanceof UnlockerWidget)) {
                        continue;
                    }
                    ((UnlockerWidget) element).detachTarget(unlocker);
                }
            }
        }
    }

    /**
     * Runs every queued task synchronously on the calling thread. Tasks are not removed from the
     * queue, and their handler posts are cancelled so they do not run a second time.
     */
    private void runPendingTasks() {
        final Iterator<Runnable> iterator = this.pendingTasks.iterator();
        while (iterator.hasNext()) {
            final Runnable runnable = iterator.next();
            this.mainHandler.removeCallbacks(runnable);
            runnable.run();
        }
    }

    public Context getAppContext() {
        return this.appContext;
    }

    public void preHideKeyguard() {
        this.viewManager.preHideKeyguard();
    }

    public FluidsEffectSupport getImageSupport() {
        return this.viewManager.getImageSupport();
    }

    /**
     * Handler.removeCallbacks removes every pending post of dismissCallback, including several
     * queued by repeated scheduleDismiss or performUnlock calls.
     */
    public void cancelDismiss() {
        this.getHandler().removeCallbacks(this.dismissCallback);
    }

    public Handler getHandler() {
        return this.mainHandler;
    }

    /**
     * Drops the task from the queue only; a handler post made by postTask still runs at its time.
     */
    public void removePendingTask(final Runnable runnable) {
        this.pendingTasks.remove(runnable);
    }

    public float getScaleX() {
        return this.layoutMetrics.getRawScale();
    }

    /**
     * renderFrame calls this after each draw to notify the loop; a stopped loop is skipped.
     */
    public void signalFrameLoop() {
        if (this.frameLoop != null) {
            this.frameLoop.pokeHost();
        }
    }

    public PathUtilParser getPathUtilParser() {
        return this.pathUtilParser;
    }

    /**
     * Asks the loop for another render; called after state changes such as touches, scene
     * switches, battery states and visibility toggles.
     */
    public void updateFrameLoop() {
        if (this.frameLoop != null) {
            this.frameLoop.requestRender();
        }
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public void resetPreHide() {
        this.viewManager.resetPreHide();
    }

    public float getScaleY() {
        return this.layoutMetrics.getScale();
    }

    /**
     * Counterpart of pauseComponents. Each part is skipped while null, as before a manifest is
     * applied or when the manifest has no ExternalCommands.
     */
    public void resumeAll() {
        if (this.animationManager != null) {
            this.animationManager.resume();
        }
        if (this.externalCommands != null) {
            this.externalCommands.attachAll();
        }
        if (this.variableUpdater != null) {
            this.variableUpdater.resumeAll();
        }
        if (this.resourceManager != null) {
            this.resourceManager.resume();
        }
        if (this.sceneRoot != null) {
            this.sceneRoot.resume();
        }
    }

    public int getScreenWidth() {
        return this.layoutMetrics.getDisplayWidth();
    }

    public void setLandscapePad(final boolean landscapePad) {
        this.landscapePad = landscapePad;
    }

    public WidgetFactory getWidgetFactory() {
        return this.widgetFactory;
    }

    public void setPortraitPad(final boolean portraitPad) {
        this.portraitPad = portraitPad;
    }

    public int getScreenHeight() {
        return this.layoutMetrics.getDisplayHeight();
    }

    public void setTransparencyWidget(final TransparencyWidget transparencyWidget) {
        this.transparencyWidget = transparencyWidget;
    }

    public int getScaledHeight() {
        return (int) this.layoutMetrics.getScaledHeight();
    }

    /**
     * Only the layered image found in the tree is hidden, and a render is requested only when one
     * exists.
     */
    public void hideScene() {
        if (this.sceneRoot == null) {
            return;
        }
        final Binding layeredImage = this.sceneRoot.findLayeredImage();
        if (layeredImage != null) {
            layeredImage.setVisible(false);
            this.updateFrameLoop();
        }
    }

    public int getScaledWidth() {
        return (int) this.layoutMetrics.getScaledWidth();
    }

    /**
     * Without a keyguard facade the intent is dropped.
     */
    public void launchIntent(final Intent intent) {
        if (this.keyguardFacade != null) {
            this.keyguardFacade.startActivity(intent);
        }
    }

    public int getTargetDensity() {
        return this.layoutMetrics.getTargetDensity();
    }

    public void attachTarget(final UnlockerWidget unlocker) {
        this.attachRecursive(this.sceneRoot, unlocker);
    }

    public ArrayList<CommandTrigger> getExternalCommandList() {
        return this.externalCommandList;
    }

    /**
     * Reads the named value from variableStore through EngineUtils.getDoubleValue.
     */
    public double evaluateExpression(final String identifier) {
        return EngineUtils.getDoubleValue(identifier, this.getVariables());
    }

    /**
     * Per-frame update called by the render loop, and once directly by startWidget and onResume.
     * Animations run first, then variable updaters, frame listeners and the widget tree, so
     * widgets see the values the updaters wrote in this frame. The timestamp is stored even when
     * rendering is stopped.
     */
    public void dispatchFrame(final long frameTime) {
        this.frameTime = frameTime;
        if (!this.renderStopped) {
            if (this.animationManager != null) {
                this.animationManager.update();
            }
            if (this.variableUpdater != null) {
                this.variableUpdater.tickAll(frameTime);
            }
            final Iterator<Tickable> iterator = this.frameListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().tick(frameTime);
            }
            if (this.sceneRoot != null) {
                this.sceneRoot.update(frameTime);
            }
            // touchIntercepted follows intercept_sys_touch only while that variable has a value.
            // A value above 0 sets it true, and 0 or below sets it false.
            final Double value = this.interceptSysTouch.get();
            if (value != null) {
                this.touchIntercepted = (value > 0.0);
            }
            // With no active work and a stopped loop, busy forces the frame rate to 0. frameLoop
            // is null only after stopRenderThread, which also sets renderStopped, so this line is
            // skipped then.
            this.frameController.setBusy(!this.hasActiveWork() && this.frameLoop.isRenderingStopped());
        }
    }

    public EvalContext getVariables() {
        return this.variableStore;
    }

    /**
     * delay is in milliseconds.
     */
    public void scheduleDismiss(final int delay) {
        this.getHandler().postDelayed(this.dismissCallback, delay);
    }

    public VideoWidget getVideo() {
        return this.viewManager.getExtendSupport().getVideo();
    }

    public void layoutScene() {
        if (this.sceneRoot != null) {
            this.sceneRoot.updateWhenReset();
        }
    }

    /**
     * Returns the widget id's hashCode as a decimal string; applyManifestIfReady uses it as the
     * key for the apply time.
     */
    public String getWidgetKey() {
        return "" + this.widgetId.hashCode();
    }

    /**
     * Returns false without a scene. Otherwise it returns true as soon as any frame listener
     * reports isDone, and else whatever the widget tree reports. dispatchFrame uses the result to
     * set the busy flag.
     */
    public boolean hasActiveWork() {
        if (this.sceneRoot == null) {
            return false;
        }

        for (final Tickable tickable : this.frameListeners) {
            if (tickable.isDone()) {
                return true;
            }
        }
        return this.sceneRoot.hasActive();
    }

    public void showScene() {
        if (this.sceneRoot == null) {
            return;
        }
        final Binding layeredImage = this.sceneRoot.findLayeredImage();
        if (layeredImage != null) {
            layeredImage.setVisible(true);
            this.updateFrameLoop();
        }
    }

    /**
     * Replaces frameLoop with a new renderer bound to frameController; startWidget later registers
     * it as the frame-state listener.
     */
    public void initFrameLoop() {
        this.frameLoop = new GlobalRendererController(this.frameController, this);
    }

    /**
     * Expects loadManifest to have run, because the scene, animations and triggers come from it.
     * Setting the battery state to Normal applies the manifest's base rate and the Normal state
     * flag when a scene exists. The direct dispatchFrame runs one update before the loop's own
     * frames, and the facade is told last that resources are loaded.
     */
    public void startWidget() {
        this.renderStopped = false;
        this.frameController.addFrameStateListener(this.frameLoop);
        // Starts the variable framerate curve if the manifest defined one.
        this.frameController.startVariableFramerate();
        this.setBatteryState("Normal", false, 100);
        if (this.variableUpdater != null) {
            this.variableUpdater.startAll();
        }
        if (this.animationManager != null) {
            this.animationManager.start();
        }
        if (this.externalCommands != null) {
            this.externalCommands.activateAll();
        }
        if (this.sceneRoot != null) {
            this.sceneRoot.start();
        }
        this.frameLoop.registerController();
        this.dispatchFrame(SystemClock.elapsedRealtime());
        if (this.keyguardFacade != null) {
            this.keyguardFacade.onResourceLoaded();
        }
    }

    /**
     * A stopped loop, where frameLoop is null, counts as idle.
     */
    public boolean allViewsIdle() {
        if (this.frameLoop != null) {
            return this.frameLoop.allViewsIdle();
        }
        return true;
    }

    public boolean isLandscapePad() {
        return this.landscapePad;
    }

    public void addTouchPositionListener(final TouchListener touchListener) {
        this.viewManager.addTouchListener(touchListener);
    }

    public boolean isPortraitPad() {
        return this.portraitPad;
    }

    /**
     * Default updaters, used when the manifest names none; the step updater is left out when
     * EngineUtils.isOverseas is true.
     */
    protected void registerVariableUpdaters() {
        this.variableUpdater.addUpdater(new TimeUpdater(this));
        this.variableUpdater.addUpdater(new BatteryReceiver(this));
        this.variableUpdater.addUpdater(new WeatherVariableUpdater(this));
        if (!EngineUtils.isOverseas()) {
            this.variableUpdater.addUpdater(new StepValueUpdater(this));
        }
        this.variableUpdater.addUpdater(new SystemUpdater(this));
        this.variableUpdater.addUpdater(new MusicStateUpdater(this));
    }

    public boolean isRendering() {
        return this.rendering;
    }

    public void addFrameListener(final FramerateController framerateController) {
        this.frameController.addFrameListener(framerateController);
    }

    /**
     * delay is in milliseconds, and action is an intent action string or null.
     */
    public void runUnlockCommand(final String command, final Double delay, final String action) {
        this.performUnlock(command, delay, action);
    }

    public void addTouchListener(final View.OnTouchListener onTouchListener) {
        this.touchListeners.add(onTouchListener);
    }

    public void dismissKeyguard() {
        if (this.keyguardFacade != null) {
            EngineLog.info("EngineWidgetRoot","KeyguardRoot KeyguardDone");
            this.keyguardFacade.keyguardDone();
        }
    }

    public void addUpdateListener(final Tickable tickable) {
        this.frameListeners.add(tickable);
    }

    public void addExternalCommand(final CommandTrigger commandTrigger) {
        this.externalCommandList.add(commandTrigger);
    }

    /**
     * Builds everything from the manifest root. It expects keyguardFacade to be set, since the
     * facade is called at once, and it creates the view with the current frameLoop, so it runs
     * before stopRenderThread clears that loop. layoutMetrics is created before the widget tree.
     */
    public void applyManifest(final Element rootElement) {
        final boolean supportPressureSense = EngineUtils.getBooleanAttribute(rootElement, "supportPressureSense", false);
        this.keyguardFacade.notifyListenGamePadEvent(supportPressureSense);
        final String faceUnlockColor = EngineUtils.getStringAttribute(rootElement, "faceUnlockColor");
        if (EngineUtils.isFaceUnlockColorLegal(faceUnlockColor)) {
            this.keyguardFacade.notifyFaceUnlockColor(faceUnlockColor);
        }
        this.viewManager.createKeyguardView(this.getEngineContext(), this.frameLoop);
        this.frameController.loadStateConfig(rootElement);
        this.frameController.loadVariableFramerate(rootElement);
        this.pathUtilParser.parsePathUtils(rootElement);
        this.layoutMetrics = new RootDisplay(rootElement, this);
        // If building the tree throws WidgetException, it is logged, and the later animation and
        // command steps in this block are skipped and stay null; loading then carries on with the
        // updaters and language.
        try {
            this.sceneRoot = new WidgetGroup(rootElement, this, false);
            this.animationManager = new AnimationManager(rootElement, this);
            final NodeList elementsByTagName = rootElement.getElementsByTagName("ExternalCommands");
            if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
                this.externalCommands = new TriggerList(elementsByTagName, this);
            }
        }
        catch (WidgetException ex) {
            EngineLog.error("EngineWidgetRoot", ex.toString());
        }
        this.setupVariableUpdater(rootElement);
        this.resourceManager.loadLanguage(this.variableStore);
        final String attribute = rootElement.getAttribute("vibrate");
        if (!TextUtils.isEmpty(attribute)) {
            this.vibrateEnabled = Boolean.parseBoolean(attribute);
        }
        // Fires the external commands' pause action at the end of loading; it does nothing when
        // the manifest has no ExternalCommands.
        this.runCommand("pause");
    }

    /**
     * Unlike destroy, this clears queued tasks without running them; it also cancels any
     * vibration.
     */
    public void release() {
        this.externalCommandList.clear();
        if (this.vibrator != null) {
            this.vibrator.cancel();
            this.vibrator = null;
        }
        SoundManager.resetSoundDir();
        this.pendingTasks.clear();
        this.viewManager.release();
    }

    /**
     * Records the apply time under getWidgetKey and reports it only when loadManifest succeeds.
     */
    public boolean applyManifestIfReady() {
        if (!this.loadManifest()) {
            return false;
        }
        ThemeHelper.getInstance().updateApplyTime(System.currentTimeMillis(), this.getWidgetKey());
        ThemeTracker.reportThemeApplied();
        return true;
    }

    /**
     * Exceptions from the triggers are logged and swallowed, so they do not reach the caller.
     */
    public void runCommand(final String action) {
        if (this.externalCommands != null) {
            try {
                this.externalCommands.fireAction(action);
            }
            catch (Exception ex) {
                EngineLog.errorWithThrowable("EngineWidgetRoot", "command ", ex);
            }
        }
    }

    /**
     * Picks the manifest for aspectRatio, so configureScreenScale has to run first. It returns
     * false and builds nothing when no manifest is found.
     */
    public boolean loadManifest() {
        final Element manifestRoot = this.resourceManager.getManifestRoot(this.aspectRatio);
        if (manifestRoot == null) {
            EngineLog.error("EngineWidgetRoot", "null rootElement");
            return false;
        }
        this.applyManifest(manifestRoot);
        this.viewManager.loadViews(manifestRoot);
        return true;
    }

    /**
     * Creates a package context for the engine package once and caches it in appContext; later
     * calls return the cached one. A missing package leaves it null, which initialize then checks.
     */
    public Context createEngineContext(final Context context) {
        if (context == null) {
            return null;
        }
        if (this.appContext == null) {
            try {
                this.appContext = context.createPackageContext("com.zennevo.uiengine", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            }
            catch (PackageManager.NameNotFoundException ex) {
                EngineLog.debug("EngineWidgetRoot", "createEngineContext fail! " + ex);
            }
        }
        return this.appContext;
    }

    public boolean isTouchIntercepted() {
        return this.touchIntercepted;
    }

    public FramerateManager.FramerateToken createFramerateToken(final String name) {
        return this.frameController.createFramerateToken(name);
    }

    public void onSleep() {
        this.viewManager.onSleep();
    }

    public View getView() {
        return this.viewManager.buildView();
    }

    /**
     * Only the "unlock" command acts. The optional intent starts at once, and the keyguard is
     * dismissed after delay milliseconds. A null delay means no delay.
     */
    public void performUnlock(final String command, final Double delay, final String action) {
        if ("unlock".equals(command)) {
            // Fractional delays are truncated, so 300.7 gives 300 ms.
            int delayMs;
            if (delay == null) {
                delayMs = 0;
            }
            else {
                delayMs = delay.intValue();
            }
            Intent intent = null;
            if (action != null) {
                intent = new Intent(action);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // A negative delay with an action launches the activity without animation and
                // dismisses at once. Without an action a negative delay reaches postDelayed
                // unchanged, which Handler treats as no delay.
                if (delayMs < 0) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    delayMs = 0;
                }
            }
            if (intent != null) {
                this.launchIntent(intent);
            }
            this.getHandler().postDelayed(this.dismissCallback, delayMs);
        }
    }

    /**
     * Called from the constructor, before any field of a subclass is set.
     */
    protected ResourceLoader createResourceLoader(final String wid) {
        return new KeyguardResourceLoader(wid, this);
    }

    public void updateSceneIndex(final int sceneIndex) {
        if (this.sceneRoot != null) {
            this.applySceneIndex(sceneIndex);
        }
    }


    protected WidgetFactory createWidgetFactory() {
        return new WidgetFactory();
    }

    /**
     * Index 0 is ignored, and nothing happens after stopRenderThread; other indexes switch the
     * scene and request a render.
     */
    public void applySceneIndex(final int sceneIndex) {
        if (!this.renderStopped && this.sceneRoot != null) {
            if (sceneIndex != 0) {
                this.sceneRoot.setSceneIndex(sceneIndex);
                this.updateFrameLoop();
            }
        }
    }

    /**
     * Converts a length into manifest units by dividing by getScaleY; at a scale of 2, 480 gives
     * 240.
     */
    protected float normalizeScale(final float value) {
        return value / this.getScaleY();
    }

    /**
     * Each group updates only when its changed flag is true, and missing counts default to 0.
     * Screen size is converted to manifest units as in normalizeScale, so 1080 at scale 1.5 gives
     * 720.
     */
    public void onKeyguardInfoChange(final Bundle bundle) {
        if (bundle.getBoolean("unread_info_changed", false)) {
            final double missedCalls = bundle.getInt("call_missed_count", 0);
            EngineUtils.setDoubleValue("call_missed_count", this.getVariables(), missedCalls);
            final double unreadSms = bundle.getInt("sms_unread_count", 0);
            EngineUtils.setDoubleValue("sms_unread_count", this.getVariables(), unreadSms);
            EngineLog.debug("EngineWidgetRoot", "onKeyguardInfoChange: " + missedCalls + ", " + unreadSms);
        }
        if (bundle.getBoolean("screen_height_changed", false)) {
            final double width = bundle.getInt("screen_width", 0);
            EngineUtils.setDoubleValue("screen_width", this.getVariables(), width / this.getScaleY());
            final double height = bundle.getInt("screen_height", 0);
            EngineUtils.setDoubleValue("screen_height", this.getVariables(), height / this.getScaleY());
        }
    }

    /**
     * Exceptions and out-of-memory errors during drawing are logged and reported, not thrown, so
     * rendering is cleared and the loop is still signalled after a failed frame.
     */
    public void renderFrame(final Canvas canvas) {
        if (this.renderStopped) {
            EngineLog.debug("EngineWidgetRoot", "doRender, mRenderThreadStoped = true " + this);
            return;
        }
        this.rendering = true;
        try {
            final float rawScale = this.layoutMetrics.rawScale;
            // A rawScale of -1 means no scaling. Values at or below 0.1 are still applied but
            // logged.
            if (rawScale != -1.0f) {
                if (rawScale <= 0.1f) {
                    EngineLog.debug("EngineWidgetRoot", "doRender, scale " + rawScale + ", " + this);
                }
                canvas.scale(rawScale, rawScale);
            }
            if (this.sceneRoot != null) {
                this.sceneRoot.draw(canvas);
            }
        }
        catch (Exception ex) {
            final String message = "ocurrs error when render :" + ex.toString();
            EngineLog.error("EngineWidgetRoot", message);
            ThemeTracker.reportError(message);
        }
        catch (OutOfMemoryError outOfMemoryError) {
            final String message = "ocurrs oom when render :" + outOfMemoryError.toString();
            EngineLog.error("EngineWidgetRoot", message);
            ThemeTracker.reportError(message);
        }
        this.rendering = false;
        this.signalFrameLoop();
    }

    public void onKeyguardVisibilityChanged(final boolean showing) {
        this.viewManager.onKeyguardVisibilityChanged(showing);
    }

    /**
     * A 50 ms pulse on touch down and up, only when a vibrator exists, the ringer is not silent
     * and the manifest did not turn vibration off.
     */
    public void vibrateTick() {
        if (this.vibrator != null && this.ringerHelper != null && this.ringerHelper.isNotSilent() && this.vibrateEnabled) {
            this.vibrator.vibrate(50L);
        }
    }

    public void pauseAll() {
        this.viewManager.onPause();
        this.pauseComponents();
    }

    /**
     * Cancels a pending dismiss, stops the tree, and runs any tasks still queued by postTask at
     * once on the calling thread.
     */
    public void destroy() {
        this.cancelDismiss();
        if (this.sceneRoot != null) {
            this.sceneRoot.stop();
        }
        if (this.externalCommands != null) {
            this.externalCommands.startAll();
        }
        this.runPendingTasks();
    }

    /**
     * Acts only when a scene exists and the controller accepts a new state. Then it requests a
     * render and sets exactly one of the four battery flags, the one named by state. charging and
     * level are not used here.
     */
    public void setBatteryState(final String state, final boolean charging, final int level) {
        if (this.sceneRoot != null && this.frameController.applyBatteryState(state)) {
            this.updateFrameLoop();
            this.sceneRoot.setStateFlag("BatteryFull", false);
            this.sceneRoot.setStateFlag("Charging", false);
            this.sceneRoot.setStateFlag("BatteryLow", false);
            this.sceneRoot.setStateFlag("Normal", false);
            this.sceneRoot.setStateFlag(state, true);
        }
    }

    public void detachTarget(final UnlockerWidget unlocker) {
        this.detachRecursive(this.sceneRoot, unlocker);
    }

    /**
     * Synchronized and guarded by renderStopped, so only the first successful call tears the parts
     * down.
     */
    public synchronized void stopRenderThread() {
        if (!this.renderStopped) {
            try {
                // Cleared first, so a render or touch racing with teardown cannot reach the old
                // loop through signalFrameLoop or updateFrameLoop.
                this.frameLoop = null;
                if (this.sceneRoot != null) {
                    this.sceneRoot.release();
                }
                if (this.animationManager != null) {
                    this.animationManager.stop();
                }
                if (this.externalCommands != null) {
                    this.externalCommands.deactivateAll();
                }
                if (this.variableUpdater != null) {
                    this.variableUpdater.stopAll();
                }
                HandlerThreadHolder.reset();
                if (this.resourceManager != null) {
                    this.resourceManager.clear();
                }
                this.renderStopped = true;
            }
            catch (Exception ex) {
                EngineLog.errorWithThrowable("EngineWidgetRoot", "onRenderThreadStoped", ex);
            }
        }
    }

    public void onReset(final boolean interactive) {
        this.viewManager.onRest(interactive);
    }

    /**
     * Resumes the parts and runs one dispatchFrame right away, so variables refresh before the
     * next drawn frame.
     */
    public void onResume() {
        this.viewManager.onResume();
        this.resumeAll();
        this.dispatchFrame(SystemClock.elapsedRealtime());
    }

    public Animation getAnimation(final String name) {
        if (this.animationManager != null) {
            return this.animationManager.findAnimation(name);
        }
        return null;
    }

    public void onScreenTurnedOff() {
        this.viewManager.onScreenTurnedOff();
    }

    public Binding findNode(final String name) {
        if (this.sceneRoot == null) {
            return null;
        }
        return this.sceneRoot.findChild(name);
    }

    public void onScreenTurnedOn() {
        this.viewManager.onScreenTurnedOn();
    }

    public FuntouchKeyguardView getKeyguardView() {
        return this.viewManager.getKeyguardView();
    }

    /**
     * With no scene loaded, any touch dismisses the keyguard and the event is reported as
     * unhandled.
     */
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        if (this.sceneRoot != null) {
            return this.handleTouch(motionEvent);
        }
        this.dismissKeyguard();
        return false;
    }

    public Context getEngineContext() {
        return this.engineContext;
    }

    /**
     * Divides the coordinates by rawScale and then by getScaleY, stores them in touch_x and
     * touch_y for every event, and records the start position and time on down. The widget tree's
     * answer is returned; the extra touch listeners run afterwards and do not change it. Every
     * event requests a render.
     */
    public boolean handleTouch(final MotionEvent motionEvent) {
        boolean handled = false;
        if (!this.renderStopped && this.sceneRoot != null && motionEvent != null) {
            final float x = this.normalizeScale(motionEvent.getX() / this.layoutMetrics.rawScale);
            final float y = this.normalizeScale(motionEvent.getY() / this.layoutMetrics.rawScale);
            this.touchX.set(x);
            this.touchY.set(y);
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    this.touchBeginX.set(x);
                    this.touchBeginY.set(y);
                    this.touchBeginTime.set(System.currentTimeMillis());
                    // Interception is cleared for each new gesture; dispatchFrame may set it again
                    // from intercept_sys_touch.
                    this.touchIntercepted = false;
                    this.vibrateTick();
                    this.viewManager.dispatchTouchDown(motionEvent);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    this.touchIntercepted = false;
                    this.vibrateTick();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    this.viewManager.dispatchTouchMove(motionEvent);
                    break;
                }
            }
            handled = this.sceneRoot.dispatchTouch(motionEvent);
            final Iterator<View.OnTouchListener> iterator = this.touchListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onTouch(null, motionEvent);
            }
            this.updateFrameLoop();
        }
        return handled;
    }

    public float getFrameRate() {
        return this.frameController.getFrameRate();
    }

    public void pauseComponents() {
        if (this.sceneRoot != null) {
            this.sceneRoot.pause();
        }
        if (this.animationManager != null) {
            this.animationManager.pause();
        }
        if (this.externalCommands != null) {
            this.externalCommands.detachAll();
        }
        if (this.variableUpdater != null) {
            this.variableUpdater.pauseAll();
        }
        if (this.resourceManager != null) {
            this.resourceManager.pause();
        }
    }

    public long getFrameTime() {
        return this.frameTime;
    }

    /**
     * The task is both queued and posted; if destroy runs first, destroy runs it at once and
     * cancels the post.
     */
    public void postTask(final Runnable runnable, final long delayMs) {
        this.pendingTasks.add(runnable);
        this.mainHandler.postDelayed(runnable, delayMs);
    }
}
