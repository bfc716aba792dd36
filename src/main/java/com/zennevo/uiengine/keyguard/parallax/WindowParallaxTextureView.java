/*
 * Wraps WindowParallaxRender in a parallax view: the constructor builds the renderer, reads two
 * layer depths from the element's "posZ" attribute in the form "a;b", and initShaderParams passes
 * them to the renderer's slots 0 and 1. parseElement must succeed for the depths to be set from
 * the attribute.
 */
package com.zennevo.uiengine.keyguard.parallax;

import android.annotation.SuppressLint;
import android.content.Context;

import app.util.EngineLog;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;

@SuppressLint("ViewConstructor")
public class WindowParallaxTextureView extends ParallaxTextureView {

    public static final String TAG="WindowParallax";

    private float mPosZ1;
    private float mPosZ2;

    private WindowParallaxRender mRender;

    public WindowParallaxTextureView(Context context, Element element,EngineWidgetRoot root) {
        super(context, element,root);
        this.mRender = new WindowParallaxRender(this.mContext);
        this.init(this.mRender);
        this.parseElement(element);
        this.setControlMode(0);
    }

    @Override
    protected void initShaderParams() {
        // Layer 0 depth is clamped to [-5, 0], e.g. -7 becomes -5 and 2 becomes 0.
        if(this.mPosZ1 > 0.0F) {
            this.mPosZ1 = 0.0F;
        } else if(this.mPosZ1 < -5.0F) {
            this.mPosZ1 = -5.0F;
        }

        this.mRender.setPositionZ(this.mPosZ1, 0);
        if(this.mPosZ2 > 0.0F) {
            this.mPosZ2 = 1.0F;
        }

        this.mRender.setPositionZ(this.mPosZ2, 1);
    }

    @Override
    public boolean parseElement(Element element) {
        try {
            String[] posZ = new String[2];
            String attribute = element.getAttribute("posZ");
            if(attribute != null && !attribute.isEmpty()) {
                String[] parts = attribute.split(";");

                // Only the first two parts are used; more parts are ignored, and fewer throw an
                // index error that the catch below handles.
                for(int i = 0; i < 2; ++i) {
                    posZ[i] = parts[i];
                }
            }

            // a missing or incomplete "posZ" attribute makes parsing fail
            this.mPosZ1 = Float.parseFloat(posZ[0]);
            this.mPosZ2 = Float.parseFloat(posZ[1]);
            return super.parseElement(element);
        } catch (Exception e) {
            EngineLog.info(TAG, "parseElement error: " + e);
            return false;
        }
    }
}
