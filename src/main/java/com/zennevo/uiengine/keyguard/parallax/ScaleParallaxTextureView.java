/*
 * Adapts the parallax view to ScaleParallaxRender. It reads per-layer shift and scale pairs from
 * the element, together with blur, radius and rotate-rate expressions. The base class then loads
 * the layers and, through the initShaderParams hook, these values are evaluated and pushed into
 * the renderer. It starts in sensor mode, so tilt drives the effect.
 */
package com.zennevo.uiengine.keyguard.parallax;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.util.EngineUtils;
import app.util.EngineLog;

import android.annotation.SuppressLint;
import android.content.Context;

import org.w3c.dom.Element;

@SuppressLint("ViewConstructor")
public class ScaleParallaxTextureView extends ParallaxTextureView {

    public static final String TAG = "ScaleParallax";
    public float[] mScale = new float[3];
    public float[] mTranslation = new float[3];
    /**
     * The same object that is passed to init and stored in the base class's mRender, kept here
     * with its concrete type for the scale-specific setters.
     */
    private ScaleParallaxRender mRender;

    private Expression mBlur;
    private Expression mRadius;
    private Expression mRotateRate;

    /**
     * The renderer must exist and be given to init before parseElement runs, because parsing hands
     * layers to it. The sensor is registered last.
     */
    public ScaleParallaxTextureView(Context context, Element element, EngineWidgetRoot engineWidgetRoot) {
        super(context, element, engineWidgetRoot);
        mRender = new ScaleParallaxRender(mContext);
        init(mRender);
        parseElement(element);
        setControlMode(0);
    }

    /**
     * "1.5;-0.8" gives {0, 1.5, -0.8}. A missing attribute comes back as an empty string and gives
     * {0, base[0], base[1]}. A value with fewer than two parts throws, and parseElement then
     * returns false.
     */
    private float[] convertParam(String configValue,float[] baseValue){
        float[] value = new float[3];

        if(configValue == null || configValue.isEmpty()){
            value[0] = 0;
            value[1] = baseValue[0];
            value[2] = baseValue[1];
        }else{
            String[] strings = configValue.split(";");
            value[0] = 0;
            value[1] = Float.parseFloat(strings[0]);
            value[2] = Float.parseFloat(strings[1]);
        }

        return value;
    }

    @Override
    protected void initShaderParams(){
        float blur = (float)EngineUtils.getDoubleFromConfig(mBlur,mEngineWidgetRoot,0.0d);

        if(blur < 0){
            blur  = 0;
        }
        mRender.setBlur(blur);

        float radius = (float)EngineUtils.getDoubleFromConfig(mRadius,mEngineWidgetRoot,0.0d);

        if(radius < 0 || radius > 1){
            radius = 0.5f;
        }
        mRender.setRadius(radius);
        mRender.setRotateRate((float)EngineUtils.getDoubleFromConfig(mRotateRate,mEngineWidgetRoot,0.0d));
        mRender.setParams(mTranslation, mScale);
    }

    @Override
    public boolean parseElement(Element element) {
        try {
            String value = element.getAttribute("translation");
            mTranslation = convertParam(value,new float[]{1.3f,-1.0f});
            value = element.getAttribute("scale");
            mScale = convertParam(value,new float[]{-1.2f,1.2f});

            value = element.getAttribute("blur");
            mBlur = Expression.parse(value,mEngineWidgetRoot);

            value = element.getAttribute("radius");
            mRadius = Expression.parse(value,mEngineWidgetRoot);

            value = element.getAttribute("rotateRate");
            mRotateRate = Expression.parse(value,mEngineWidgetRoot);

            return super.parseElement(element);

        } catch (Exception e) {
            EngineLog.info(TAG, "parseElement error: " + e);

            return false;
        }


    }
}
