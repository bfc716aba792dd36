/*
 * Builds an Android gradient Shader from a gradient XML element and hands it to a ShaderCallback
 * together with the target id it was made for. Construction parses at once: parseElement reads the
 * first child element, whose tag picks Linear, Radial or Sweep, whose attributes become
 * expressions and a tile mode, and whose GradientPoint descendants become colours and positions.
 * Once parsing succeeds, the ready flag lets applyShader call createShader and report the result,
 * so the callback can fire before the constructor returns. createShader evaluates the expressions
 * against the context's current variables on each call, so a later call gives a shader for the
 * values at that time.
 */
package app.gradient;

import app.expr.Expression;

import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.TextUtils;

import app.core.EngineWidgetRoot;
import app.util.EngineUtils;
import app.util.EngineLog;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * 对渐变变量进行解析，
 * 生成的Shader通过ShaderCallback回调回来
 */
public class GradientParser {

    /**
     * Maps names accepted in the tileMode attribute to the string later passed to
     * Shader.TileMode.valueOf; keys are upper case because the attribute is upper-cased before
     * lookup.
     */
    public final static HashMap<String, String> TILE_MODES = new HashMap<>();

    public interface ShaderCallback {
        /**
         * 回调结果
         * @param id 目标对象id
         * @param shader Shader对象
         */
        void onShaderCreated(int id, Shader shader);
    }

    static {
        TILE_MODES.put("STRETCH", "CLAMP");
        TILE_MODES.put("LOOP", "REPEAT");
        TILE_MODES.put("MIRROR", "MIRROR");
        TILE_MODES.put("SQUARE", "SQUARE");
        TILE_MODES.put("SEMICIRCLE", "ROUND");
        TILE_MODES.put("BUTT", "BUTT");
    }

    private final int targetId;
    private final EngineWidgetRoot context;
    private final ShaderCallback callback;

    private Expression startX, startY;
    private Expression endX, endY;
    private Expression radius;
    private String tileMode;
    private String type;

    private GradientPointParser gradientPoints;
    /**
     * Set only after attributes and points have been parsed; until then applyShader does nothing.
     */
    private boolean ready = false;

    public GradientParser(EngineWidgetRoot context, Element e, int id, ShaderCallback callback) {
        this.context = context;
        this.targetId = id;
        this.callback = callback;
        parseElement(e);
    }

    /**
     * 给对象设置shader属性
     */
    private void applyShader() {
        if (ready) {
            Shader shader = createShader();

            if (shader != null) {
                // A null shader means createShader failed or the tag was not a known kind, so the
                // callback is skipped rather than given null.
                this.callback.onShaderCreated(targetId, shader);
            }
        }
    }

    /**
     * 解析渐变中的属性变量
     */
    private void parseAttributes(Element e) {
        // The tag name decides the gradient kind in createShader; only Linear, Radial and Sweep
        // produce a shader.
        this.type = e.getTagName();

        this.startX = Expression.parse(e.getAttribute("x"), context);
        this.startY = Expression.parse(e.getAttribute("y"), context);
        this.endX = Expression.parse(e.getAttribute("x1"), context);
        this.endY = Expression.parse(e.getAttribute("y1"), context);
        this.radius = Expression.parse(e.getAttribute("r"), context);
        this.tileMode = e.getAttribute("tileMode");
        // No attribute means clamp. Otherwise, for example, "loop" becomes "LOOP" and maps to
        // "REPEAT"; a name missing from TILE_MODES leaves tileMode null, so valueOf throws and
        // createShader returns null.
        if (TextUtils.isEmpty(tileMode)) {
            tileMode = "CLAMP";
        } else {
            // Locale.US keeps the upper-casing the same whatever the device locale is.
            tileMode = tileMode.toUpperCase(Locale.US);
            tileMode = GradientParser.TILE_MODES.get(tileMode);
        }
    }

    /**
     * 创建渐变需要使用到的Shader
     *
     * @return Shader
     */
    public Shader createShader() {
        try {
            // Every coordinate is evaluated against the variables as they are at call time and
            // cast to float.
            switch (this.type) {
                case "Linear":
                    return new LinearGradient(
                            (float) startX.evaluate(context.getVariables()),
                            (float) startY.evaluate(context.getVariables()),
                            (float) endX.evaluate(context.getVariables()),
                            (float) endY.evaluate(context.getVariables()),
                            gradientPoints.getColors(), gradientPoints.getPositions(),
                            Shader.TileMode.valueOf(this.tileMode));
                case "Radial":
                    return new RadialGradient(
                            (float) startX.evaluate(context.getVariables()),
                            (float) startY.evaluate(context.getVariables()),
                            (float) radius.evaluate(context.getVariables()),
                            gradientPoints.getColors(), gradientPoints.getPositions(),
                            Shader.TileMode.valueOf(this.tileMode));
                // A sweep takes only a centre, so radius, end point and tileMode play no part
                // here.
                case "Sweep":
                    return new SweepGradient(
                            (float) startX.evaluate(context.getVariables()),
                            (float) startY.evaluate(context.getVariables()),
                            gradientPoints.getColors(), gradientPoints.getPositions());
            }
        } catch (Throwable e) {
            // Errors from evaluating expressions, from an unknown tile mode or from a gradient
            // constructor rejecting the colour and position arrays are logged, and null is
            // returned.
            EngineLog.warning("Gradient", "getShader error : " + e);
        }
        return null;
    }

    /**
     * 通过解析Gradient标签的数据获取渐变变量数据
     */
    public void parseElement(Element e) {
        try {
            // Only the first child element is read; any further children are ignored.
            Element childElement = EngineUtils.getFirstChildElement(e);

            if (childElement != null) {
                parseAttributes(childElement);
                gradientPoints = new GradientPointParser(childElement);
                // Must be set before applyShader so that call builds the shader; a throw before
                // this point skips the callback.
                ready = true;
                applyShader();
            }
        } catch (Exception ex) {
            EngineLog.warning("Gradient", "parserAttribute error : " + ex);
        }
    }
}
