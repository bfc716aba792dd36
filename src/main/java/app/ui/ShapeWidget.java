/*
 * Base for shapes drawn with an anti-aliased fill paint and stroke paint. The constructor creates
 * both paints and both bound rectangles, then parseGeometry runs parseBaseAttributes, the
 * subclass's parseShape and parseGradients, in that order. Gradient children go to GradientParser
 * with type 0 for fill and 1 for stroke and come back through onShaderCreated, which puts the
 * shader on the matching paint and requests a frame. Because parsing runs inside this constructor,
 * subclass field initializers have not yet run when parseShape is called.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;

import java.util.Locale;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.gradient.GradientParser;
import app.widget.BaseWidget;
import app.util.EngineLog;
import app.util.EngineUtils;

import org.w3c.dom.Element;

public abstract class ShapeWidget extends BaseWidget implements GradientParser.ShaderCallback {

    protected Paint mStrokePaint;
    protected Paint mFillPaint;

    /**
     * Parsed once; the stroke width takes the value it has at parse time, while subclasses
     * evaluate it again when drawing.
     */
    protected Expression mStrokeWeight;

    protected RectF mBounds;   // 绘制区域
    protected RectF innerBounds;   // 描边绘制区域


    public ShapeWidget(Element ele, EngineWidgetRoot root) throws WidgetException {
        super(ele, root);
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);
        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mBounds = new RectF();
        innerBounds = new RectF();
        // Called last so that parsing sees the paints and rectangles already created.
        parseGeometry(ele);
    }

    private void parseGradients(Element ele) {
        Element fillGradient = EngineUtils.getChildByTag(ele, "FillGradient");
        Element strokeGradient = EngineUtils.getChildByTag(ele, "StrokeGradient");
        if (fillGradient != null) {
            new GradientParser(root, fillGradient, 0, this);
        }
        if (strokeGradient != null) {
            new GradientParser(root, strokeGradient, 1, this);
        }
    }

    abstract void parseShape(Element geo);

    /**
     * The first exception is logged and skips the later steps.
     */
    private void parseGeometry(Element ele) {
        try {
            parseBaseAttributes(ele);
            parseShape(ele);
            parseGradients(ele);
        } catch (Throwable th) {
            EngineLog.warning("Geometry", "parseElement error " + th);
        }
    }


    private void parseBaseAttributes(Element ele) {
        // Both colours share one try, so an invalid strokeColor also leaves fillColor unparsed.
        try {
            // An unparseable colour is logged and the paints keep their defaults.
            String strokeColor = ele.getAttribute("strokeColor");
            if (!TextUtils.isEmpty(strokeColor)) {
                mStrokePaint.setColor(Color.parseColor(strokeColor));
            }
            // 含 + 或 @ 的值不按颜色解析
            String fillColor = ele.getAttribute("fillColor");
            if (!TextUtils.isEmpty(fillColor) && !fillColor.contains("+") && !fillColor.contains("@")) {
                mFillPaint.setColor(Color.parseColor(fillColor));
            }
        } catch (IllegalArgumentException e) {
            EngineLog.warning("Geometry", "parseGeoBaseAttributes color error : " + e);
        }
        // A missing weight becomes the expression 0, which skips the stroke pass in CircleShape
        // and OvalShape.
        String strokeWeight = TextUtils.isEmpty(ele.getAttribute("weight")) ? "0" : ele.getAttribute("weight");
        mStrokeWeight = Expression.parse(strokeWeight, root);
        mStrokePaint.setStrokeWidth((float) mStrokeWeight.evaluate(root.getVariables()));
        String cap = ele.getAttribute("cap");
        if (!TextUtils.isEmpty(cap)) {
            // The cap name is upper-cased, looked up in GradientParser.TILE_MODES and converted to
            // Paint.Cap; any failure is logged and leaves both caps unchanged.
            String capToUpperCase = cap.toUpperCase(Locale.US);
            try {
                mStrokePaint.setStrokeCap(Paint.Cap.valueOf(GradientParser.TILE_MODES.get(capToUpperCase)));
                mFillPaint.setStrokeCap(Paint.Cap.valueOf(GradientParser.TILE_MODES.get(capToUpperCase)));
            } catch (Exception e) {
                EngineLog.warning("Geometry", "parseGeoBaseAttributes cap error : " + e);
            }
        }
        String dottedLine = ele.getAttribute("dottedLine");
        if (!TextUtils.isEmpty(dottedLine)) {
            try {
                // Example: 10,5 paints 10 units on and 5 off, repeating; a non-numeric entry is
                // logged and no dash effect is set.
                String[] split = dottedLine.split(",");
                float[] dotted = new float[split.length];
                for (int i = 0; i < split.length; i++) {
                    dotted[i] = Float.parseFloat(split[i]);
                }
                mStrokePaint.setPathEffect(new DashPathEffect(dotted, 0));
            } catch (Exception e) {
                EngineLog.warning("Geometry", "parseGeoBaseAttributes dottedLine error : " + e);
            }
        }
    }

    @Override
    public void onShaderCreated(int gradientType, Shader shader) {
        if (gradientType == 0) {
            mFillPaint.setShader(shader);
        } else if (gradientType == 1) {
            mStrokePaint.setShader(shader);
        }
        // Requests a frame so the new shader shows without waiting for another change.
        root.updateFrameLoop();
    }
}
