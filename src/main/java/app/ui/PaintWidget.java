/*
 * Implements a scratch-off layer. An offscreen bitmap is filled with a cover, either a bitmap from
 * imageSource or a solid colour. Finger strokes are drawn into it with a CLEAR transfer mode,
 * which makes the stroked pixels transparent. onLayout sizes the bitmap and paints the cover.
 * onTouchEvent records each stroke as a path in bitmap coordinates and fires the matching
 * triggers. onDraw either repaints the cover or clears along the path, then copies the bitmap onto
 * the screen canvas. The lifecycle hooks pass on to the triggers and repaint the cover on reset
 * and restore.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.text.TextUtils;
import android.view.MotionEvent;

import app.core.EngineWidgetRoot;
import app.widget.BaseWidget;
import app.expr.Expression;
import app.image.ImageSource;
import app.ui.ButtonWidget.ButtonEvent;
import app.util.ClickStyle;
import app.util.EngineUtils;
import command.CommandTrigger;
import com.zennevo.uiengine.resourceloader.ResourceLoader;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaintWidget extends BaseWidget {
    /**
     * Stroke width in unscaled units, used until onAnimate replaces it from weight.
     */
    private static float defaultStrokeWidth = 1.0f;

    /**
     * Offscreen layer that holds the cover and the cleared strokes. It is created in onLayout, and
     * onRecycle recycles it and sets it to null.
     */
    private Bitmap bitmap;
    /**
     * Draws into bitmap. onReset and onRestore paint through it, so they need onLayout to have run
     * since the last onRecycle.
     */
    private Canvas canvas;
    /**
     * Solid cover in color, the same size as bitmap, used when there is no image bitmap and no
     * image source name.
     */
    private Bitmap cacheBitmap;
    private ClickStyle style;
    private int color;
    private Paint paint;
    private Path path = new Path();
    private float strokeWidth;
    private app.expr.Expression weight;
    private ArrayList<CommandTrigger> triggers = new ArrayList<CommandTrigger>();
    /**
     * True while the cover should be repainted every frame; the first frame drawn during a touch
     * clears it and onReset sets it again.
     */
    private boolean needsRedraw = true;
    private Xfermode xfermode;
    protected Bitmap sourceBitmap;
    protected ImageSource imageSource;

    public PaintWidget(Element node, EngineWidgetRoot root)
            throws WidgetException {
        super(node, root);
        // Must run before the paint is built, because it sets xfermode, which setXfermode reads
        // below, and it also sets style and color.
        loadTriggers(node, root);
        strokeWidth = toPixels(defaultStrokeWidth);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setXfermode(xfermode);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(strokeWidth);
        touchEnabled = true;
        imageSource = ImageSource.create(root, node.getAttribute("srcType"), ResourceLoader.IMG_TYPE_NORMAL);
    }

    private void cancelTouch() {
        // The touching check makes Cancel fire only once, even if several cancels arrive.
        if (!touchEnabled||!touching)
            return;
        touching=false;
        dispatchTrigger(ButtonEvent.Cancel);
        onPathCancel();
    }

    private void loadTriggers(Element node, EngineWidgetRoot root) {
        if (node != null) {
        	weight =Expression.parse(node
						        			.getAttribute("weight"), root);
            style = ClickStyle.parse(node);
            // Evaluated against the current variables; onAnimate re-evaluates it, but cacheBitmap
            // takes the colour only when onLayout runs.
            color = style.evaluate(this.root.getVariables());
            // strokes clear the covering layer
            xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            NodeList actions = node
                    .getElementsByTagName("Trigger");
            if (actions != null) {
                int n = actions.getLength();
                for (int i = 0; i < n; i++) {
                    // getElementsByTagName searches all descendants, so Trigger elements nested at
                    // any depth are collected.
                    if (actions.item(i).getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    Element trigger = (Element) actions.item(i);
                    String type = trigger.getNodeName();
                    if (type.equals("Trigger")) {
                        triggers.add(CommandTrigger.parse(trigger, root));
                    }
                }
            }
        }
    }

    private void dispatchTrigger(ButtonEvent event) {
        for (CommandTrigger trigger : triggers) {
            // Every trigger whose action type equals the event fires, in the order they were
            // parsed.
            if (trigger.getActionType() == event) {
                trigger.fire();
            }
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        // The cover comes back in full, and needsRedraw makes the following frames repaint it
        // until the next touch.
        needsRedraw = true;
        canvas.drawBitmap(cacheBitmap, 0, 0, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        for (CommandTrigger trigger : triggers) {
            trigger.detachAll();
        }
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        for (CommandTrigger trigger : triggers) {
            trigger.deactivateAll();
        }
    }

    @Override
    public void onAnimate(long time) {
        super.onAnimate(time);
        // An inactive widget keeps its last stroke width and colour.
        if (isActive()) {
        	if(imageSource!=null)
        		imageSource.update(runtimeFlags.getImageSource());
        	sourceBitmap = imageSource.getBitmap();
            if (weight != null) {
                // Only stored here; onDraw applies it to the paint just before it draws the path.
                strokeWidth = toPixels((float)weight.evaluate(root.getVariables()));
            }
            color = style.evaluate(this.root.getVariables());
        }
    }

    public Bitmap createColorBitmap(int color, int width, int height) {
        // One int per pixel, so a 1080 by 1920 cover needs 2,073,600 ints before the bitmap is
        // made from them.
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = color;
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Touch points are moved into the offscreen bitmap's space by subtracting the parent's offsets
     * and this widget's aligned left and top, where onDraw copies the bitmap. startPath must
     * subtract the same offsets.
     */
    public void extendPath(float x, float y) {
        // With a parent offset of 10 and an aligned left of 50, a touch at x 200 becomes path x
        // 140.
        path.lineTo(x - parent.getOffsetX() - computeLeft(getOffsetX(), getWidth()), y
                - parent.getOffsetY() - computeTop(getOffsetY(), getHeight()));
    }

    public boolean isHit(float x, float y) {
        return isHitWithOffset(x, y, true);
    }

    /**
     * When relative, the point is first shifted by the parent's absolute position. All four edges
     * count as hits. A negative size is the full-screen size onLayout gave the bitmap.
     */
    public boolean isHitWithOffset(float x, float y, boolean relative) {
        float cx = x;
        float cy = y;
        if (relative) {
            float offx = parent == null ? 0 : parent.getAbsoluteX();
            float offy = parent == null ? 0 : parent.getAbsoluteY();
            cx -= offx;
            cy -= offy;
        }
        float left = getLeft();
        float top = getTop();
        float right = left + (getWidth() < 0 ? bitmap.getWidth() : getWidth());
        float bottom = top + (getHeight() < 0 ? bitmap.getHeight() : getHeight());
        return cx >= left && cx <= right && cy >= top && cy <= bottom;
    }

    /**
     * Empty hooks called after the Cancel or Up triggers fire; being public and non-final, they
     * can be overridden.
     */
    public void onPathCancel() {
    }

    public void onPathEnd() {
    }

    @Override
    public void onDraw(Canvas canvas) {
    	// offx and offy become the point where the bitmap's top-left is placed: the widget's
    	// offset, aligned by its size.
    	float offx = getWidth(), offy = getHeight();
        offx = computeLeft(getOffsetX(), offx);
        offy = computeTop(getOffsetY(), offy);
        // needsRedraw stays true until the first frame drawn during a touch, so until then the
        // cover is repainted every frame, at 0,0 of the offscreen bitmap. After that the whole
        // path since ACTION_DOWN is cleared again each frame, which repeats harmlessly under CLEAR.
        if (!needsRedraw || touching) {
        	needsRedraw = false;
        	paint.setStrokeWidth(strokeWidth);
        	this.canvas.drawPath(path, paint);
        } else {
        	if(sourceBitmap!=null)
				this.canvas.drawBitmap(sourceBitmap, 0, 0, null);
        	else if(TextUtils.isEmpty(runtimeFlags.getImageSource()))
        	this.canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        // The whole offscreen layer is copied on every frame, whichever branch ran.
        canvas.drawBitmap(bitmap, offx, offy, null);
    }

    @Override
    public void onLayout() {
        super.onLayout();
        float width = getWidth();
        // A negative width means fill the screen, using screen_width from the variables converted
        // to pixels; height is handled the same way.
        if (width < 0) {
        	width = toPixels((float)EngineUtils.getDoubleValue("screen_width",this.root.getVariables()));
        }
        float height = getHeight();
        if (height < 0) {
        	height = toPixels((float)EngineUtils.getDoubleValue("screen_height", this.root.getVariables()));
        }
        if(imageSource!=null)
    		imageSource.update(runtimeFlags.getImageSource());
        sourceBitmap = imageSource.getBitmap();
        // Sizes are rounded up, so 300.2 by 500 gives a 301 by 500 bitmap. A new bitmap also drops
        // every earlier stroke.
        bitmap = Bitmap.createBitmap((int) Math.ceil(width),
                (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
        bitmap.setDensity(root.getTargetDensity());
        canvas = new Canvas(bitmap);
        // The cover is drawn pixel for pixel, whatever the densities of the bitmaps involved.
        canvas.setDensity(Bitmap.DENSITY_NONE);
        // The solid cover uses the colour as evaluated at this moment.
        cacheBitmap=createColorBitmap(color, (int) Math.ceil(width),
				(int) Math.ceil(height));
        // An image cover takes priority. The solid cover is painted only when no image source is
        // named, so a named source with no bitmap yet leaves the new, transparent layer as it is.
        if(sourceBitmap!=null)
			this.canvas.drawBitmap(sourceBitmap, 0,0, null);
        else if(TextUtils.isEmpty(runtimeFlags.getImageSource()))
        canvas.drawBitmap(cacheBitmap, 0, 0, null);
        // Triggers are activated once the layer exists.
        for (CommandTrigger trigger : triggers) {
            trigger.activateAll();
        }

    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        // The layer and its canvas are gone after this until the next onLayout; the triggers are
        // started here.
        bitmap.recycle();
        bitmap = null;
        canvas = null;
        for (CommandTrigger trigger : triggers) {
            trigger.startAll();
        }
    }

    @Override
    public void onRestore() {
        super.onRestore();
        canvas.drawBitmap(cacheBitmap, 0, 0, null);
        for (CommandTrigger trigger : triggers) {
            trigger.attachAll();
        }
        // Drops any stroke in progress, so MOVE and UP events are ignored until a new DOWN hits.
        touching = false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // An ignored event returns false. Every other event returns true, including a DOWN that
        // misses.
        if (!isActive() || !touchEnabled) {
            return false;
        }
        // Divided by the root's X scale, as ButtonWidget does, to reach the drawing coordinates.
        float x = e.getX() / root.getScaleX();
        float y = e.getY() / root.getScaleX();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A DOWN outside the bounds starts nothing, so the MOVE and UP events after it are
                // skipped.
                if (isHit(x, y)) {
                    touching = true;
                    dispatchTrigger(ButtonEvent.Down);
                    startPath(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touching) {
                    break;
                }
                dispatchTrigger(ButtonEvent.Move);
                extendPath(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (!touching) {
                    break;
                }
                touching = false;
                // Lifting inside the bounds ends the stroke with Up, and lifting outside counts as
                // a cancel; in both cases the cleared pixels stay.
                if (isHit(x, y)) {
                    dispatchTrigger(ButtonEvent.Up);
                    onPathEnd();
                } else {
                    dispatchTrigger(ButtonEvent.Cancel);
                    onPathCancel();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelTouch();
                break;
            default:
                break;
        }
        return true;
    }

    public void startPath(float x, float y) {
        // Each stroke starts a new path. Pixels cleared by earlier strokes stay in the bitmap,
        // because only the path is reset.
        path.reset();
        path.moveTo(x - parent.getOffsetX() - computeLeft(getOffsetX(), getWidth()), y
                - parent.getOffsetY() - computeTop(getOffsetY(), getHeight()));
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);

        if (visible) {
        	if(imageSource!=null)
        		imageSource.update(runtimeFlags.getImageSource());
        	// Showing the widget refreshes the image cover, as onAnimate and onLayout also do.
        	sourceBitmap = imageSource.getBitmap();
        }
    }

}
