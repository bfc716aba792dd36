package app.util;

import android.graphics.Color;
import android.text.TextUtils;

import app.data.EvalContext;
import app.data.StateField;

import org.w3c.dom.Element;

/**
 * The colour an element gives in its color attribute: a literal such as "#ff00ff00", or "@name" for
 * a string variable holding one, read again on every evaluate.
 */
public class ClickStyle {
    private int color = Color.BLACK;
    private String variable;

    /**
     * A missing or unparseable literal keeps black, and the error is logged.
     */
    public static ClickStyle parse(Element element) {
        ClickStyle style = new ClickStyle();
        String text = element.getAttribute("color");
        if (text.startsWith("@")) {
            style.variable = text.substring(1);
        } else if (!TextUtils.isEmpty(text)) {
            try {
                style.color = Color.parseColor(text);
            } catch (Exception e) {
                EngineLog.warning("ClickStyle", "parse color error : " + e);
            }
        }
        return style;
    }

    /**
     * A variable that is unset or holds no colour gives the parsed (or default) colour.
     */
    public int evaluate(EvalContext ctx) {
        if (variable != null) {
            String value = new StateField(variable, ctx).get();
            if (!TextUtils.isEmpty(value)) {
                try {
                    return Color.parseColor(value);
                } catch (Exception e) {
                    EngineLog.warning("ClickStyle", "evaluate color error : " + e);
                }
            }
        }
        return color;
    }
}
