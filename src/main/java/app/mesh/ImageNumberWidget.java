package app.mesh;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.util.EngineUtils;
import app.widget.BaseWidget;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * &lt;ImageNumber&gt;: the text of its number expression drawn with one image per character, named
 * by appending the character to src ("num.png" gives num_0.png to num_9.png; "." uses "dot" and
 * "-" uses "minus"), space theme units apart. A character without an image is skipped.
 */
public class ImageNumberWidget extends BaseWidget {
    private Expression number;
    private int space;
    private ArrayList<Bitmap> glyphs = new ArrayList<>();

    public ImageNumberWidget(Element ele, EngineWidgetRoot root) {
        super(ele, root);
        number = Expression.parse(ele.getAttribute("number"), root);
        space = EngineUtils.getIntAttribute(ele, "space", 0);
    }

    /**
     * The glyphs of the current text; their total width and the tallest height become the
     * content size, so align applies to the whole number. The list is built anew and then
     * swapped in, because the view draws it on another thread.
     */
    @Override
    public void onUpdate(long time) {
        super.onUpdate(time);
        String text = number == null || src == null ? "" : number.evaluateString(root.getVariables());
        int width = 0, height = 0;
        ArrayList<Bitmap> list = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String suffix = c == '.' ? "dot" : c == '-' ? "minus" : String.valueOf(c);
            Bitmap glyph = root.getResourceManager().getSourcesBitmap(EngineUtils.appendNameSuffix(src, suffix));
            if (glyph != null) {
                list.add(glyph);
                width += glyph.getWidth() + (list.size() > 1 ? (int) scaleSize(space) : 0);
                height = Math.max(height, glyph.getHeight());
            }
        }
        glyphs = list;
        setContentWidth(width);
        setContentHeight(height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float x = getDrawX();
        float y = getDrawY();
        for (Bitmap glyph : glyphs) {
            canvas.drawBitmap(glyph, x, y, paint);
            x += glyph.getWidth() + scaleSize(space);
        }
    }
}
