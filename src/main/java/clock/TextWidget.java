package clock;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.util.ClickStyle;
import app.util.EngineLog;
import app.util.EngineUtils;
import app.widget.BaseWidget;

import org.w3c.dom.Element;

/**
 * &lt;Text&gt;: one line of text at x, y (aligned by align and alignV). text is an expression; format,
 * when given, is a String.format pattern that receives the text's value as %s, or the text itself
 * when there is no text expression. size is in theme units, color as ClickStyle reads it.
 */
public class TextWidget extends BaseWidget {
    private Expression textExpression;
    private Expression sizeExpression;
    private String format;
    private ClickStyle color;
    private String text;
    private final Paint.FontMetrics metrics = new Paint.FontMetrics();

    public TextWidget(Element ele, EngineWidgetRoot root) {
        super(ele, root);
        textExpression = Expression.parse(ele.getAttribute("text"), root);
        sizeExpression = Expression.parse(ele.getAttribute("size"), root);
        format = ele.getAttribute("format");
        color = ClickStyle.parse(ele);
    }

    protected String getFormat() {
        return format;
    }

    protected String formatText() {
        if (TextUtils.isEmpty(format)) {
            return textExpression == null ? null : textExpression.evaluateString(root.getVariables());
        }
        if (textExpression == null) {
            return format;
        }
        try {
            return String.format(format, textExpression.evaluateString(root.getVariables()));
        } catch (Exception e) {
            EngineLog.warning("TextWidget", "format error : " + e);
            return null;
        }
    }

    /**
     * Formats and measures the text again; runs on resume, so subclasses renew what they cache
     * there.
     */
    public void refresh() {
        layoutText();
    }

    /**
     * Measures the formatted text, so align and the size others read follow it.
     */
    private void layoutText() {
        if (sizeExpression != null) {
            paint.setTextSize(toPixels((float) evaluate(sizeExpression)));
        }
        text = formatText();
        paint.getFontMetrics(metrics);
        setContentWidth(text == null ? 0 : toContentWidth(paint.measureText(text)));
        setContentHeight(Math.round(metrics.descent - metrics.ascent));
    }

    @Override
    public void onUpdate(long time) {
        super.onUpdate(time);
        layoutText();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int argb = color.evaluate(root.getVariables());
        // draw() set the widget's alpha on the paint just before; the colour's own alpha scales it
        int alpha = EngineUtils.multiplyAlpha(Color.alpha(argb), paint.getAlpha());
        paint.setColor(argb);
        paint.setAlpha(alpha);
        canvas.drawText(text, getDrawX(), getDrawY() - metrics.ascent, paint);
    }
}
