/*
 * Works out how a widget root's design size maps onto the real screen, and writes the resulting
 * metrics into the widget's variables. The constructor picks size limits and a default density for
 * a phone, a pad or a fold screen. applyDisplayConfig then derives the resource density and design
 * width, measures the screen through resolveRect, and computes the scale, target density and
 * scaled size. logScreenMetrics runs last because it reads all of those fields. With a null widget
 * only densityDpi is set, so getScale and getRawScale fall back to 1.
 */
package app.core;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import app.util.EngineUtils;
import app.util.EngineLog;
import app.util.MultiScreenDetector;

import org.w3c.dom.Element;

public class RootDisplay {
    protected int densityDpi;
    private float scale;
    private float scaledHeight;
    private float scaledWidth;
    protected boolean scaleByDensity;
    private int landWidth;
    private int landHeight;

    protected int displayHeight;
    protected int displayWidth;
    private int maxHeight;
    private int maxWidth;
    private boolean isTablet;
    public float rawScale = 1f;
    private int resourceDensity;
    private int targetDensity;
    private int defaultDensity;
    public Matrix matrix;

    public RootDisplay(Element element, EngineWidgetRoot widget) {
        super();
        this.densityDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        if(widget == null) {
            return;
        }

        // Either pad root counts as a tablet. Landscape selects the landscape limits.
        // foldScreen overrides both below.
        this.isTablet = widget.isLandscapePad() || widget.isPortraitPad();
        // maxWidth and maxHeight are always equal in every branch here, which resolveRect relies
        // on when it divides by maxHeight.
        this.maxWidth = this.isTablet ? (widget.isLandscapePad() ? 2560 : 1600) : 1080;
        this.maxHeight = this.isTablet ? (widget.isLandscapePad() ? 2560 : 1600) : 1080;
        this.defaultDensity = this.isTablet ? (widget.isLandscapePad() ? 0x238 : 0x163) : 0xf0;
        if(widget.foldScreen) {
            this.maxWidth = 0x77c;
            this.maxHeight = 0x77c;
            this.defaultDensity = 0x1aa;
        }

        this.applyDisplayConfig(element, widget);
        this.logScreenMetrics(widget);
    }

    private void logScreenMetrics(EngineWidgetRoot widget) {
        EngineUtils.setDoubleValue("screen_density", widget.getVariables(), this.densityDpi);
        // These values are in design units. Example: displayHeight 2400 with scale 2 gives a
        // screen_height of 1200.
        EngineUtils.setDoubleValue("screen_height", widget.getVariables(), (double)(((float)this.displayHeight) / this.scale));
        EngineUtils.setDoubleValue("screen_width", widget.getVariables(), (double)(((float)this.displayWidth) / this.scale));
        // Writes to the same keys override earlier ones. A fold screen replaces the scaled sizes
        // with the detector's sizes when interactive, and with fixed sizes otherwise. A pad root
        // then replaces them with the measured, oriented size taken before any max-width
        // reduction.
        if(widget.foldScreen) {
            if(widget.interactive) {
                EngineUtils.setDoubleValue("screen_height", widget.getVariables(), MultiScreenDetector.getDisplayHeight(widget.getEngineContext(), 0));
                EngineUtils.setDoubleValue("screen_width", widget.getVariables(), (double) MultiScreenDetector.getDisplayWidth(widget.getEngineContext(), 0));
            }
            else {
                EngineUtils.setDoubleValue("screen_height", widget.getVariables(), 2160.0);
                EngineUtils.setDoubleValue("screen_width", widget.getVariables(), 1916.0);
            }
        }

        if((widget.isLandscapePad()) || (widget.isPortraitPad())) {
            EngineUtils.setDoubleValue("screen_height", widget.getVariables(), ((double)(((float)this.landHeight))));
            EngineUtils.setDoubleValue("screen_width", widget.getVariables(), ((double)(((float)this.landWidth))));
        }

        // Multiplying by rawScale undoes the reduction in resolveRect. Example: a 2560-wide
        // display at rawScale 1.25 reports 3200.
        EngineUtils.setDoubleValue("raw_screen_height", widget.getVariables(), (double)(((float)this.displayHeight) * this.rawScale));
        EngineUtils.setDoubleValue("raw_screen_width", widget.getVariables(), (double)(((float)this.displayWidth) * this.rawScale));
    }

    private void resolveRect(EngineWidgetRoot widget, int screenWidth) {
        // "window" is the value of Context.WINDOW_SERVICE. If getRealSize throws, both sizes stay
        // 0.
        Display display = ((WindowManager)widget.getEngineContext().getSystemService("window")).getDefaultDisplay();
        int realHeight = 0;
        int realWidth = 0;
        try {
            Point size = new Point();
            display.getRealSize(size);
            realWidth = size.x;
            realHeight = size.y;
            EngineLog.debug("RootDisplay", "resolveRect, screenWidth = " + realWidth + ", screenHeight = " + realHeight);
        }
        catch(Exception ex) {
            EngineLog.debug("RootDisplay", "resolveRect, getRealSize fail!");
        }

        int rotation = display.getRotation();
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // getRealSize reports the size in the current rotation, so at 90 or 270 degrees the sides
        // are swapped back to the display's natural orientation.
        if(rotated) {
            this.displayHeight = realWidth;
            this.displayWidth = realHeight;
        }
        else {
            this.displayHeight = realHeight;
            this.displayWidth = realWidth;
        }

        // Forces orientation. Landscape roots get the long side as width, portrait roots get it as
        // height.
        if((widget.isLandscapePad()) || (widget.isPortraitPad())) {
            int longSide = Math.max(this.displayHeight, this.displayWidth);
            int shortSide = Math.min(this.displayHeight, this.displayWidth);
            this.displayWidth = widget.isLandscapePad() ? longSide : shortSide;
            this.displayHeight = widget.isLandscapePad() ? shortSide : longSide;
        }

        // Saved before any reduction, for the pad values in logScreenMetrics.
        this.landWidth = this.displayWidth;
        this.landHeight = this.displayHeight;
        // Screens wider than the supported maximum are scaled down to it.
        if(this.displayWidth != screenWidth) {
            // Example: with 2560 limits and a 3200x2000 screen, rawScale = 3200/2560 = 1.25, the
            // height becomes 1600 and the width 2560. No reduction happens when the display width
            // already equals screenWidth, even above the limit.
            if(this.displayWidth > this.maxWidth) {
                this.rawScale = (((float)this.displayWidth)) / (((float)this.maxHeight));
                this.displayHeight = ((int)((((float)this.displayHeight)) / this.rawScale));
                this.displayWidth = this.maxWidth;
            }
        }
    }

    private void applyDisplayConfig(Element element, EngineWidgetRoot widget) {
        int screenWidth = EngineUtils.getIntAttribute(element, "screenWidth", 0);
        // Only an interactive fold screen has its design width capped at the detector's display
        // width.
        if((widget.foldScreen) && (widget.interactive)) {
            int displayWidthLimit = MultiScreenDetector.getDisplayWidth(widget.getEngineContext(), 0);
            if(screenWidth > displayWidthLimit) {
                screenWidth = displayWidthLimit;
            }
        }

        this.resourceDensity = EngineUtils.getIntAttribute(element, "resDensity", 0);
        // When one value is missing it is derived from the other, keeping resourceDensity /
        // screenWidth = defaultDensity / maxHeight. Integer division truncates. Example: maxHeight
        // 2560 and screenWidth 1280 give half of defaultDensity.
        if(screenWidth == 0 && this.resourceDensity == 0) {
            this.resourceDensity = this.defaultDensity;
            screenWidth = this.maxHeight;
        }
        else if(this.resourceDensity != 0) {
            if(screenWidth == 0) {
                // Example: resDensity given as half of defaultDensity and screenWidth missing
                // gives half of maxHeight as the width.
                screenWidth = this.maxHeight * this.resourceDensity / this.defaultDensity;
            }
        }
        else {
            this.resourceDensity = this.defaultDensity * screenWidth / this.maxHeight;
        }

        widget.getResourceManager().setResourceDensity(this.resourceDensity);
        this.resolveRect(widget, screenWidth);
        String scaleAttribute = element.getAttribute("scaleByDensity");
        // A missing or empty attribute leaves scaleByDensity at its current value, which is false
        // for a new instance.
        if(!TextUtils.isEmpty(scaleAttribute)) {
            this.scaleByDensity = Boolean.parseBoolean(scaleAttribute);
        }

        if(this.scaleByDensity) {
            // In this branch targetDensity is not computed, so setTargetDensity below receives its
            // current value, which is zero for a new instance.
            this.scale = (((float)this.densityDpi)) / (((float)this.resourceDensity));
        }
        else {
            // Example: displayWidth 1080 and screenWidth 720 give a scale of 1.5, and a resource
            // density of 320 then gives a target density of 480.
            this.scale = (((float)this.displayWidth)) / (((float)screenWidth));
            this.targetDensity = Math.round((((float)(this.resourceDensity))) * this.scale);
        }

        widget.getResourceManager().setTargetDensity(this.targetDensity);
        int width = EngineUtils.getIntAttribute(element, "width", 0);
        int height = EngineUtils.getIntAttribute(element, "height", 0);
        // Example: at a scale of 1.5 a width attribute of 720 becomes 1080, and a missing
        // attribute gives 0.
        this.scaledWidth = ((float)Math.round((((float)width)) * this.scale));
        this.scaledHeight = ((float)Math.round((((float)height)) * this.scale));
        // The matrix is created only when resolveRect reduced the width, and stays null otherwise.
        if(this.rawScale != 1f) {
            this.matrix = new Matrix();
            this.matrix.setScale(this.rawScale, this.rawScale);
        }
    }

    public float getScaledHeight() {
        return this.scaledHeight;
    }

    public float getRawScale() {
        // Maps an unset 0 to 1 so callers can multiply by the result safely.
        return this.rawScale == 0f ? 1f : this.rawScale;
    }
    public float getScale() {
        return this.scale == 0f ? 1f : this.scale;
    }

    public int getDisplayHeight() {
        return this.displayHeight;
    }

    public int getDisplayWidth() {
        return this.displayWidth;
    }

    public int getTargetDensity() {
        return this.targetDensity;
    }

    public float getScaledWidth() {
        return this.scaledWidth;
    }
}
