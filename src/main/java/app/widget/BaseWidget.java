/*
 * Turns a theme element into a drawable node whose values are recomputed from their expressions on
 * every call rather than cached, so each getter reflects the variables as they stand. The
 * constructor parses the attributes and the animation children. onAnimate advances those
 * animations each frame and reloads the bitmap when the current source name changes. draw rotates
 * and fades the canvas around onDraw, which places the bitmap at the edge given by align and
 * alignV. Sizes fall back through several sources down to the bitmap itself, so asking for a size
 * can trigger the first image load.
 */
package app.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;

import animation.AlphaAnimation;
import animation.BaseAnimation;
import animation.PositionAnimation;
import animation.RotationAnimation;
import animation.SizeAnimation;
import animation.SourceAnimation;
import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.image.ImageSource;
import app.ui.Binding;
import com.zennevo.uiengine.resourceloader.ResourceLoader;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A drawn node: position (x, y, align, alignV), size (w, h), source image (src, srcType),
 * visibility, alpha and angle, all expressions except src. Its child elements PositionAnimation,
 * AlphaAnimation, RotationAnimation, SizeAnimation and SourceAnimation animate those values.
 * Positions and sizes are in pixels: theme units times the root's scale.
 */
public class BaseWidget extends Binding {
    /**
     * A null expression counts as absent: evaluate gives 0 for it, and getWidth, getHeight,
     * isVisible and getAlpha skip it.
     */
    protected Expression xExp, yExp, widthExp, heightExp, alphaExp, visibilityExp, angleExp;
    protected String src;
    protected String align, alignV;

    /** The bitmap of the current source; sourceBitmap is the same bitmap. */
    public Bitmap image;
    protected Bitmap sourceBitmap;
    /** What the widget drew itself, shown instead of image when hasCustomContent is set. */
    protected Bitmap outputBitmap;
    protected boolean hasCustomContent;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public boolean touching;
    protected boolean touchEnabled;
    protected ImageSource imageSource;
    /** This frame's values of the widget: source and size after its animations. */
    protected final RuntimeFlags runtimeFlags = new RuntimeFlags();

    /**
     * -1 marks a size not set through setWidth, setHeight, setContentWidth or setContentHeight;
     * these values are already pixels and are not scaled.
     */
    private float fixedWidth = -1, fixedHeight = -1;
    private int contentWidth = -1, contentHeight = -1;
    /**
     * The source name last passed to createBitmap, kept even when its load gave no bitmap, so
     * getBitmap does not retry the same source.
     */
    private String loadedSource;
    /**
     * Reused by onDraw so drawing allocates no rectangle.
     */
    private final RectF drawRect = new RectF();

    /**
     * Every parsed animation, updated, reset, paused and resumed together; the typed fields below
     * point at the last one of each kind.
     */
    private final ArrayList<BaseAnimation> animations = new ArrayList<>();
    private PositionAnimation positionAnimation;
    private AlphaAnimation alphaAnimation;
    private RotationAnimation rotationAnimation;
    private SizeAnimation sizeAnimation;
    private SourceAnimation sourceAnimation;

    public BaseWidget(Element ele, EngineWidgetRoot root) {
        super(ele, root);
        // With no element, every expression, src, the alignments and imageSource stay null and no
        // animations exist, so the getters return their defaults.
        if (ele == null) {
            return;
        }
        xExp = Expression.parse(ele.getAttribute("x"), root);
        yExp = Expression.parse(ele.getAttribute("y"), root);
        widthExp = Expression.parse(ele.getAttribute("w"), root);
        heightExp = Expression.parse(ele.getAttribute("h"), root);
        alphaExp = Expression.parse(ele.getAttribute("alpha"), root);
        visibilityExp = Expression.parse(ele.getAttribute("visibility"), root);
        angleExp = Expression.parse(ele.getAttribute("angle"), root);
        // An empty src becomes null, which getSource and getBitmap treat as no image.
        src = TextUtils.isEmpty(ele.getAttribute("src")) ? null : ele.getAttribute("src");
        align = ele.getAttribute("align");
        alignV = ele.getAttribute("alignV");
        imageSource = ImageSource.create(root, ele.getAttribute("srcType"), ResourceLoader.IMG_TYPE_NORMAL);
        // loadedSource stays null here, so the first getBitmap or onAnimate still runs
        // createBitmap and sets image.
        imageSource.update(src);
        parseAnimations(ele);
    }

    private void parseAnimations(Element ele) {
        NodeList nodes = ele.getChildNodes();
        // Only direct element children are read; text, comments and unknown tags are skipped. A
        // repeated tag adds a second animation to the list and replaces the field, so both are
        // updated but only the later one shapes the value.
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) nodes.item(i);
            switch (child.getTagName()) {
                case "PositionAnimation":
                    animations.add(positionAnimation = new PositionAnimation(child, root));
                    break;
                case "AlphaAnimation":
                    animations.add(alphaAnimation = new AlphaAnimation(child, root));
                    break;
                case "RotationAnimation":
                    animations.add(rotationAnimation = new RotationAnimation(child, root));
                    break;
                case "SizeAnimation":
                    animations.add(sizeAnimation = new SizeAnimation(child, root));
                    break;
                case "SourceAnimation":
                    animations.add(sourceAnimation = new SourceAnimation(child, root));
                    break;
                default:
                    break;
            }
        }
    }

    /** The widget's values as they stand this frame. */
    public class RuntimeFlags {
        /** The current source name, null when the widget has none. */
        public String getSource() {
            return BaseWidget.this.getSource();
        }

        /**
         * Gives the same name as getSource.
         */
        public String getImageSource() {
            return BaseWidget.this.getSource();
        }

        public float getWidth() {
            return BaseWidget.this.getWidth();
        }

        public float getHeight() {
            return BaseWidget.this.getHeight();
        }
    }

    // ---- values ----

    public double evaluate(Expression e) {
        // A null expression evaluates to 0, so a missing x, y or angle places the widget at the
        // origin unrotated.
        return e == null ? 0 : e.evaluate(root.getVariables());
    }

    public double evaluateNumber(Expression e) {
        return evaluate(e);
    }

    public float toPixels(float value) {
        // Both axes use the vertical scale; for example 10 theme units at scale 2 give 20 pixels.
        return value * root.getScaleY();
    }

    public float scaleSize(int value) {
        return toPixels(value);
    }

    /** The current source: the frame of a running SourceAnimation, else src. */
    public String getSource() {
        // An empty animation frame falls back to src.
        if (sourceAnimation != null && !TextUtils.isEmpty(sourceAnimation.getSource())) {
            return sourceAnimation.getSource();
        }
        return src;
    }

    public boolean isActive() {
        return isVisible() && getAlpha() > 0;
    }

    @Override
    public boolean isVisible() {
        // A missing visibility means visible; otherwise the expression must be positive, so 0 or a
        // negative value hides the widget.
        return super.isVisible() && (visibilityExp == null || evaluate(visibilityExp) > 0);
    }

    public int getAlpha() {
        // The animation scales the expression's alpha in integer steps, then the result is
        // clamped: alpha 200 with animation alpha 128 gives 200 * 128 / 255 = 100, and an
        // expression of 300 with no animation gives 255.
        int alpha = alphaExp == null ? 255 : (int) evaluate(alphaExp);
        if (alphaAnimation != null) {
            alpha = alpha * alphaAnimation.getAlpha() / 255;
        }
        return Math.max(0, Math.min(255, alpha));
    }

    public float getAngle() {
        // Degrees, as canvas.rotate in draw takes them: the expression plus the animation's
        // rotation.
        return (float) evaluate(angleExp) + (rotationAnimation != null ? rotationAnimation.getRotation() : 0);
    }

    // ---- geometry ----

    public float getX() {
        // The animation offset is added in theme units before scaling: x 10 plus offset 5 at scale
        // 2 gives 30 pixels.
        return toPixels((float) (evaluate(xExp) + (positionAnimation != null ? positionAnimation.getX() : 0)));
    }

    public float getY() {
        return toPixels((float) (evaluate(yExp) + (positionAnimation != null ? positionAnimation.getY() : 0)));
    }

    public float getBaseX() {
        return getX();
    }

    public float getBaseY() {
        return getY();
    }

    public float getOffsetX() {
        return getX();
    }

    public float getOffsetY() {
        return getY();
    }

    /** Left edge after align (left, center, right). */
    public float getLeft() {
        return computeLeft(getX(), getWidth());
    }

    /** Top edge after alignV (top, center, bottom). */
    public float getTop() {
        return computeTop(getY(), getHeight());
    }

    /**
     * x 100 and width 40 give 80 for center and 60 for right; any other align, empty included,
     * keeps x.
     */
    public float computeLeft(float x, float width) {
        if ("center".equalsIgnoreCase(align)) {
            return x - width / 2;
        }
        return "right".equalsIgnoreCase(align) ? x - width : x;
    }

    public float computeTop(float y, float height) {
        if ("center".equalsIgnoreCase(alignV)) {
            return y - height / 2;
        }
        return "bottom".equalsIgnoreCase(alignV) ? y - height : y;
    }

    /**
     * w, a SizeAnimation, setWidth, the content width or the bitmap's width, in that order; -1
     * when none is known.
     */
    protected float getWidth() {
        // A SizeAnimation overrides w, and both are theme units scaled to pixels; the later
        // fallbacks are already pixels. Reaching the bitmap fallback may load the image through
        // getBitmap.
        if (sizeAnimation != null) {
            return toPixels((float) sizeAnimation.getWidth());
        }
        if (widthExp != null) {
            return toPixels((float) evaluate(widthExp));
        }
        if (fixedWidth >= 0) {
            return fixedWidth;
        }
        if (contentWidth >= 0) {
            return contentWidth;
        }
        Bitmap b = getBitmap();
        return b != null ? b.getWidth() : -1;
    }

    protected float getHeight() {
        if (sizeAnimation != null) {
            return toPixels((float) sizeAnimation.getHeight());
        }
        if (heightExp != null) {
            return toPixels((float) evaluate(heightExp));
        }
        if (fixedHeight >= 0) {
            return fixedHeight;
        }
        if (contentHeight >= 0) {
            return contentHeight;
        }
        Bitmap b = getBitmap();
        return b != null ? b.getHeight() : -1;
    }

    public void setWidth(float width) {
        fixedWidth = width;
    }

    public void setHeight(float height) {
        fixedHeight = height;
    }

    public void setContentWidth(int width) {
        contentWidth = width;
    }

    public void setContentHeight(int height) {
        contentHeight = height;
    }

    public int toContentWidth(float width) {
        // Rounds half up, so 12.5 gives 13.
        return Math.round(width);
    }

    protected float getDrawX() {
        return getLeft();
    }

    protected float getDrawY() {
        return getTop();
    }

    public float getDrawWidth() {
        // Clamps the -1 of an unknown size to 0, so the rotation centre and draw rectangle
        // collapse onto the position.
        return Math.max(0, getWidth());
    }

    public float getDrawHeight() {
        return Math.max(0, getHeight());
    }

    /** The widget's size, or the screen's where it has none. */
    public float getDisplayWidth() {
        // Zero and the unknown -1 both fall back to the screen size.
        return getWidth() > 0 ? getWidth() : root.getScreenWidth();
    }

    public float getDisplayHeight() {
        return getHeight() > 0 ? getHeight() : root.getScreenHeight();
    }

    // ---- image ----

    /** Loads the image of the current source through imageSource (which keeps a fallback). */
    protected void loadImage(EngineWidgetRoot engineRoot, String value) {
        // image becomes whatever imageSource now gives for the name, null included.
        imageSource.update(value);
        image = imageSource.getBitmap();
    }

    public Bitmap createBitmap() {
        // loadedSource is set before loading, so a source that yields no bitmap is not reloaded by
        // getBitmap until the source name changes.
        loadedSource = getSource();
        loadImage(root, loadedSource);
        sourceBitmap = image;
        return image;
    }

    /** outputBitmap for custom content, else the source image (loaded on first use). */
    protected Bitmap getBitmap() {
        if (hasCustomContent) {
            return outputBitmap;
        }
        // Loads only when nothing is loaded, a source exists and it differs from the last
        // attempted one; custom content never triggers a load.
        if (image == null && getSource() != null && !TextUtils.equals(loadedSource, getSource())) {
            createBitmap();
        }
        return image;
    }

    // ---- hooks ----

    @Override
    public void onAnimate(long time) {
        super.onAnimate(time);
        // Animations advance first so getSource sees this frame's SourceAnimation name before it
        // is compared with loadedSource.
        for (BaseAnimation a : animations) {
            a.update(time);
        }
        if (!TextUtils.equals(loadedSource, getSource())) {
            createBitmap();
        }
    }

    @Override
    public void startAnimation() {
        restartAnimation();
    }

    @Override
    public void restartAnimation() {
        // One timestamp for all animations keeps them in step.
        long now = SystemClock.elapsedRealtime();
        for (BaseAnimation a : animations) {
            a.reset(now);
        }
        root.updateFrameLoop();
    }

    @Override
    public void onStart() {
        super.onStart();
        for (BaseAnimation a : animations) {
            a.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (BaseAnimation a : animations) {
            a.pause();
        }
    }

    @Override
    public boolean isAnimating() {
        // True whenever the element had any animation child, whether or not one is running.
        return !animations.isEmpty();
    }

    /** Applies the angle around the widget's centre and the alpha, then draws. */
    @Override
    public void draw(Canvas canvas) {
        float angle = getAngle();
        // Saving and restoring to the count keeps the rotation from reaching anything drawn after
        // this widget.
        int count = canvas.save();
        if (angle != 0) {
            // Rotates around the centre of the draw rectangle; with an unknown size that centre is
            // the aligned position itself.
            canvas.rotate(angle, getDrawX() + getDrawWidth() / 2, getDrawY() + getDrawHeight() / 2);
        }
        // The alpha goes on paint, which onDraw draws the bitmap with.
        paint.setAlpha(getAlpha());
        super.draw(canvas);
        canvas.restoreToCount(count);
    }

    /** Draws the bitmap at the draw position, stretched to w and h when they are given. */
    @Override
    public void onDraw(Canvas canvas) {
        Bitmap b = getBitmap();
        // A missing or recycled bitmap draws nothing, since drawBitmap cannot use a recycled one.
        if (b == null || b.isRecycled()) {
            return;
        }
        float left = getDrawX(), top = getDrawY();
        // Any of w, h or a SizeAnimation stretches the bitmap to getDrawWidth by getDrawHeight;
        // when only w is given, the height falls back through setHeight, the content height or the
        // bitmap's own. Otherwise the bitmap is drawn at its own pixel size.
        if (widthExp != null || heightExp != null || sizeAnimation != null) {
            drawRect.set(left, top, left + getDrawWidth(), top + getDrawHeight());
            canvas.drawBitmap(b, null, drawRect, paint);
        } else {
            canvas.drawBitmap(b, left, top, paint);
        }
    }
}
