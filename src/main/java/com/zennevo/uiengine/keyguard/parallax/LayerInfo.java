/*
 * Holds one parallax layer read from an XML element: its image source and x, y, w and h
 * expressions. The constructor parses the attributes, then loads the bitmap through the root's
 * resource manager. Each getter re-evaluates its expressions against the root's current variables
 * on every call, so results follow variable changes. The getters turn pixel values into the
 * renderer's normalized coordinates and scale factors.
 */
package com.zennevo.uiengine.keyguard.parallax;

import app.expr.Expression;

import app.core.EngineWidgetRoot;

import app.util.EngineLog;

import android.graphics.Bitmap;

import org.w3c.dom.Element;

public class LayerInfo
{

    public Bitmap mBitmap;
    public int mViewType;
    public int mIndex = -1; // 保存当前纹理在数组中的位置
    private EngineWidgetRoot mEngineWidgetRoot;
    private ParallaxViewInterface mParallaxView;
    private String mSrc;
    private Expression mXPosValue;
    private Expression mYPosValue;
    private Expression mWidthValue;
    private Expression mHeightValue;

    public static final String TAG = "LayerInfo";

    public LayerInfo(ParallaxViewInterface parallaxView, Element component, EngineWidgetRoot engineWidgetRoot) {
        mEngineWidgetRoot = engineWidgetRoot;
        mParallaxView = parallaxView;
        mViewType = 1;
        // Parsing must come first because loadTexture reads mSrc; if parsing fails partway, fields
        // set before the failure keep their values.
        parseElement(component);
        loadTexture();
    }

    // 加载纹理
    private void loadTexture() {
        try {
            Bitmap bitmap = mEngineWidgetRoot.getResourceManager().getSourcesBitmap(mSrc);
            // During construction mIndex is still -1, so only mBitmap is filled; the renderer is
            // updated only once an index has been assigned and the view's render exists. Any
            // exception, including a failed cast, is logged and leaves mBitmap unchanged.
            mBitmap = bitmap;
            // 更新纹理
            if (((ParallaxTextureView) mParallaxView).mRender != null && mIndex != -1) {
                ((ParallaxTextureView) mParallaxView).mRender.updateTexture(bitmap, mIndex);
            }
        } catch (Exception e) {
            EngineLog.error(TAG, "loadTexture ERR: " + e);
        }
    }

    public float getPosX() {
        // Converts the layer's left edge into a horizontal offset of its center from the screen
        // center, in half-screen units. Example: screen 1080, w 540, x 270 gives (270 - 270) / 540
        // = 0, a centered layer.
        return (float) ((mXPosValue.evaluate(mEngineWidgetRoot.getVariables()) -
                (mEngineWidgetRoot.getScreenWidth() - mWidthValue.evaluate(mEngineWidgetRoot.getVariables())) / 2.0)
                / (mEngineWidgetRoot.getScreenWidth() / 2));
    }

    public float getPosY() {
        // Negated because pixel y grows downward while this offset grows upward. Example: screen
        // 1920, h 960, y 0 gives -(0 - 480) / 960 = 0.5, half a half-screen above center.
        return (float) -(mYPosValue.evaluate(mEngineWidgetRoot.getVariables()) -
                (mEngineWidgetRoot.getScreenHeight() - mHeightValue.evaluate(mEngineWidgetRoot.getVariables())) / 2.0) /
                (mEngineWidgetRoot.getScreenHeight() / 2);
    }

    public float getScaleX() {
        // Fraction of the screen the layer spans; w 540 on a 1080-wide screen gives 0.5.
        return (float) (mWidthValue.evaluate(mEngineWidgetRoot.getVariables()) / mEngineWidgetRoot.getScreenWidth());
    }

    public float getScaleY() {
        return (float) (mHeightValue.evaluate(mEngineWidgetRoot.getVariables()) / mEngineWidgetRoot.getScreenHeight());
    }

    public boolean parseElement(Element component) {
        try {
            mSrc = component.getAttribute("src");
            mXPosValue = Expression.parse(component.getAttribute("x"), mEngineWidgetRoot);
            mYPosValue = Expression.parse(component.getAttribute("y"), mEngineWidgetRoot);
            mWidthValue = Expression.parse(component.getAttribute("w"), mEngineWidgetRoot);
            mHeightValue = Expression.parse(component.getAttribute("h"), mEngineWidgetRoot);
            return true;
        } catch (Exception e) {
            // Returns false instead of throwing, so a malformed expression leaves the layer with
            // whatever fields were set before the error.
            EngineLog.info(TAG, "parseElement error: " + e);
        }
        return false;
    }
}
