/*
 * Breaks either a source image or a set of item bitmaps into a grid of particles and animates them
 * with one ValueAnimator that runs from 0 to 1.5. Construction parses the element's attributes
 * into expressions and reads numeric parameters, and that step can itself start a scatter when
 * start is 1 and controlMode is not 0. A touch release inside a hit area, or a start request,
 * calls launch, which builds the particle grid and posts the animator start. While the animator
 * runs, each draw call advances every particle to the animated value, paints it, and asks the
 * keyguard view to redraw, which keeps the frames coming until the animation ends.
 */
package widget.particle;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.widget.BaseWidget;
import app.ui.WidgetException;
import app.util.EngineUtils;
import app.util.EngineLog;

import particle.ArcParticle;
import particle.FallingParticle;
import particle.GravityParticle;
import particle.Particle;
import particle.ShakeParticle;
import particle.SpiralParticle;
import particle.SpiralTrailParticle;
import particle.WaveParticle;

import java.lang.reflect.Array;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParticleScatterWidget extends BaseWidget {

    /**
     * AccelerateInterpolator eases with t raised to twice its factor, so a factor of 0.5 gives t
     * to the power 1, a linear curve.
     */
    private final static Interpolator accelerateInterpolator = new AccelerateInterpolator(0.5f);
    private final float baseScale = 1.5f;
    private Expression durationValue, styleValue,
            shakeTimeValue;
    private Expression startValue;
    private Expression centerXValue, centerYValue;
    private Expression controlModeValue;
    private Expression translateXValue, translateYValue;
    private Expression shapeValue;
    private Expression radiusValue;
    private Long duration = 0L;
    private int style;
    private boolean reverse;
    private boolean enabled = true;
    private ValueAnimator animator;
    /**
     * Item mode only: the scaled bitmaps in Item order, with itemCounts holding their cumulative
     * particle counts.
     */
    private ArrayList<Bitmap> bitmaps;
    /**
     * One bitmap index per particle slot in item mode, sized to the last cumulative count.
     */
    private int[] bitmapIndex;
    private ArrayList<Integer> itemCounts;
    private float pressX;
    private float pressY;
    private int particleRadius = 5;
    private int particleSize;
    private float originX;
    private float originY;
    private Rect bounds = new Rect();
    private int lastItemCount;
    /**
     * Multiplies the random spread in randomizeOffsets; setOrigin sets it to 1 before any particle
     * is placed.
     */
    private int spreadScale = 0;
    /**
     * Share of the whole run spent on the shake phase, shakeTime / (duration + shakeTime), handed
     * to every particle.
     */
    private float delayRatio;
    private int frameCount;
    /**
     * Indexed [row][column], as created by buildParticles.
     */
    private Particle[][] particles;
    private Long shakeTime = 0L;
    private boolean unlock;
    private int controlMode;
    private float startX, startY;
    private SecureRandom random = null;
    private Runnable startRunnable;
    private float touchX;
    private float touchY;
    private EngineWidgetRoot host;
    private float width, height;
    private boolean running;
    private float left, right, top, bottom;
    private int sampleX, sampleY;
    protected float downX, downY;
    private final ArrayList<AreaBounds> areas = new ArrayList<AreaBounds>();

    /**
     * The paint must exist before parseElement, because readParameters can start a scatter during
     * construction.
     */
    public ParticleScatterWidget(Element element, EngineWidgetRoot host) throws WidgetException {
        super(element, host);
        this.host = host;
        paint = new Paint();
        paint.setAntiAlias(true);
        initAnimator();
        parseElement(element);
    }

    private void createParticle(int col, int row, int i, int j, int color, SecureRandom random, float translateX, float translateY) {
        // The size lies in [particleRadius, 2 * particleRadius), so with a radius of 5 it
        // truncates to an int from 5 to 9.
        float offset = particleRadius + random.nextFloat() * particleRadius;
        Particle p;
        // The origin is recomputed for every particle, and this also sets spreadScale to 1 before
        // randomizeOffsets reads it.
        setOrigin(col, row);
        switch (style) {
            case 1: {
                // translateY is forced negative here, whatever sign the configured value has.
                p = new FallingParticle(color, (int) offset, bounds, random, 1f, translateX, -Math.abs(translateY), frameCount, delayRatio);
                particles[i][j] = p;
                break;
            }
            case 2: {
                p = new ShakeParticle(color, (int) offset, bounds, random, 1f, translateX, translateY, frameCount, delayRatio);
                particles[i][j] = p;
                break;
            }
            case 3: {
                // The delay runs from 0 up to just under 1.5, the same span as the animator, so
                // particles leave column by column from the left. With row=4, col=4, j=1, i=2 it
                // is (4+2)*1.5/16 = 0.5625.
                p = new GravityParticle(color, (int) offset, bounds, random, 1f, -Math.abs(translateX), Math.abs(translateY), (j * row + i) * 1.5f / (row * col), frameCount, delayRatio);
                particles[i][j] = p;
                randomizeOffsets(i, j, originX, originY, col, row);
                break;
            }
            case 4: {
                // Mirrors case 3, so columns leave from the right. With row=4, col=4, j=1, i=2 the
                // delay is (2*4+2)*1.5/16 = 0.9375.
                p = new GravityParticle(color, (int) offset, bounds, random, 1f, Math.abs(translateX), Math.abs(translateY), ((col - j - 1) * row + i) * 1.5f / (row * col), frameCount, delayRatio);
                particles[i][j] = p;
                randomizeOffsets(i, j, originX, originY, col, row);
                break;
            }
            case 5: {
                // Row by row from the top. With col=4, row=4, i=2, j=1 the delay is (8+1)*1.5/16 =
                // 0.84375.
                p = new GravityParticle(color, (int) offset, bounds, random, 1f, translateX, Math.abs(translateY), (i * col + j) * 1.5f / (row * col), frameCount, delayRatio);
                particles[i][j] = p;
                randomizeOffsets(i, j, originX, originY, col, row);
                break;
            }
            case 6: {
                // Row by row from the bottom. With col=4, row=4, i=2, j=1 the delay is
                // (1*4+1)*1.5/16 = 0.46875.
                p = new GravityParticle(color, (int) offset, bounds, random, 1f, translateX, Math.abs(translateY), ((row - i - 1) * col + j) * 1.5f / (row * col), frameCount, delayRatio);
                particles[i][j] = p;
                randomizeOffsets(i, j, originX, originY, col, row);
                break;
            }
            case 7: {
                // The column index is compared against half the row count. With row=6, columns 0
                // to 2 get +1, column 3 gets 0 and so moves with no vertical offset, and columns 4
                // and up get -1.
                int dir = 0;
                if (j > (row / 2)) dir = -1;
                else if (j < (row / 2)) dir = 1;
                p = new SpiralParticle(color, (int) offset, bounds, random, 1.5f, translateX, translateY * dir, frameCount, delayRatio);
                particles[i][j] = p;
                break;
            }
            case 8: {
                p = new SpiralTrailParticle(color, (int) offset, bounds, random, 1.5f, translateX, translateY, frameCount, delayRatio);
                particles[i][j] = p;
                randomizeOffsets(i, j, originX, originY, col, row);
                break;
            }
            case 9: {
                p = new WaveParticle(color, (int) offset, bounds, random, 1.5f, translateX, translateY, frameCount, delayRatio);
                particles[i][j] = p;
                randomizeOffsets(i, j, originX, originY, col, row);
                break;
            }
            case 10: {
                float radius = offset;
                // A positive particleSize, which readParameters sets only when the radius falls
                // back to 5, replaces the random base size.
                if (particleSize > 0) radius = particleSize + random.nextFloat() * particleRadius;
                ArcParticle ap = new ArcParticle(color, (int) radius, bounds, random, 1.5f, translateX, translateY, frameCount, delayRatio);
                p = ap;
                particles[i][j] = p;
                float particlePressX, particlePressY;
                randomizeOffsets(i, j, originX, originY, col, row);
                // In item mode each arc particle launches from its own grid cell, spaced 2 *
                // radius apart; in source mode all of them start from the grid origin.
                if (runtimeFlags.getSource() == null) {
                    particlePressX = originX + j * radius * 2;
                    particlePressY = originY + i * radius * 2;
                } else {
                    particlePressX = originX;
                    particlePressY = originY;
                }
                ap.launchFrom(particlePressX, particlePressY);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Item mode launches at the first configured area that contains the release point, edges
     * included. Area expressions are evaluated again on every release, so the areas follow changes
     * in host variables.
     */
    private void handleTouchUp() {
        if (runtimeFlags.getSource() == null) {
            int size = areas.size();
            for (int i = 0; i < size; i++) {
                if (touchX >= areas.get(i).left.evaluate(host.getVariables()) && touchX <= areas.get(i).right.evaluate(host.getVariables())) {
                    if (touchY >= areas.get(i).top.evaluate(host.getVariables()) && touchY <= areas.get(i).bottom.evaluate(host.getVariables())) {
                        launch();
                        break;
                    }
                }
            }
            return;
        }
        // Source mode hit-tests against a rectangle at the widget's current x and y, sized from
        // bounds.
        this.startX = getX();
        this.startY = getY();
        float left = getX();
        float top = getY();
        float right = bounds.width() + left;
        float bottom = bounds.height() + top;
        updateRect();
        if (this.touchX >= left && this.touchX <= right && this.touchY >= top && this.touchY <= bottom) {
            if (this.enabled || this.reverse) {
                scheduleStart();
            }
        }
    }

    /**
     * Does nothing until the posted animator start has run. Every particle is updated on each
     * call, but only those with alpha above 0 are painted.
     */
    private void drawParticles(Canvas canvas) {
        if (!animator.isStarted()) return;
        int count = 0;
        int len = particles.length;
        for (int i = 0; i < len; i++) {
            Particle[] row = particles[i];
            for (Particle p : row) {
                // The animated value lies in 0 to 1.5 and runs back down in reverse mode.
                p.update((Float) animator.getAnimatedValue());
                if (p.alpha > 0) {
                    if (runtimeFlags.getSource() != null) {
                        paint.setColor(p.color);
                        // The particle's ARGB colour is drawn with its alpha
                        // scaled by the fade. For example, 200 * 0.5 = 100.
                        paint.setAlpha((int) (Color.alpha(p.color) * p.alpha));
                        drawParticle(canvas, p);
                    } else {
                        // Bitmap particles ignore any colour and fade from full opacity, so an
                        // alpha of 0.4 paints at 102.
                        paint.setAlpha((int) (255 * p.alpha));
                        // The canvas is shifted by half the bitmap so that the bitmap is centred
                        // on the particle position, then shifted back after drawing. count
                        // advances only for painted particles, so the bitmap choice follows the
                        // painted order.
                        canvas.translate(-bitmaps.get(bitmapIndex[count]).getWidth() / 2, -bitmaps.get(bitmapIndex[count]).getHeight() / 2);
                        canvas.drawBitmap(bitmaps.get(bitmapIndex[count]), p.posX, p.posY, paint);
                        canvas.translate(bitmaps.get(bitmapIndex[count]).getWidth() / 2, bitmaps.get(bitmapIndex[count]).getHeight() / 2);
                        count++;
                    }
                }
            }
        }
        // Requesting a redraw on every frame keeps the animation going while the animator runs.
        host.getKeyguardView().postInvalidate();
    }

    // shape 0 draws circles, 1 squares, anything else picks one at random per particle
    private void drawParticle(Canvas canvas, Particle p) {
        // The shape expression is evaluated on each call, and for mixed shapes a new coin flip is
        // made each time the particle is drawn, so a particle's shape can change from frame to
        // frame.
        if (EngineUtils.getDoubleFromConfig(shapeValue, host, 0) == 0 ||
                (EngineUtils.getDoubleFromConfig(shapeValue, host, 0) != 1 && random.nextInt(2) == 0))
            canvas.drawCircle(p.posX, p.posY, p.range, paint);
        else
            canvas.drawRect(p.posX, p.posY, p.posX + p.range, p.posY + p.range, paint);
    }

    /**
     * getInstanceStrong throws NoSuchAlgorithmException when the platform configures no strong
     * algorithm; the default SecureRandom is used in that case.
     */
    public static SecureRandom createRandom() {
        try {
            return SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException e) {
            return new SecureRandom();
        }
    }

    private void initAnimator() {
        animator = new ValueAnimator();
        // The 1.5 end value matches the 0 to 1.5 delay range that createParticle hands to the
        // gravity particles.
        animator.setFloatValues(0, 1.5f);
        animator.setInterpolator(accelerateInterpolator);
    }

    private static class AreaBounds {
        Expression left, right, top, bottom;

        AreaBounds(Expression l, Expression t, Expression r, Expression b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }
    }

    // "rect" holds groups of four values: left;top;right;bottom
    private void parseAreas(Element element) {
        String rect = element.getAttribute("rect");
        if (rect != null) {
            // DOM getAttribute yields an empty string for a missing attribute. That splits into
            // one empty piece, giving a count of 0 and the full-screen area.
            String[] rects = rect.split(";");
            // Extra values beyond a multiple of four are dropped, so six values give one area.
            int count = rects.length / 4;
            if (count >= 1)
                for (int i = 0; i < 4 * count; i += 4)
                    areas.add(parseArea(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]));
            else
                areas.add(parseArea("0", "0", "#screen_width", "#screen_height"));
        } else
            areas.add(parseArea("0", "0", "#screen_width", "#screen_height"));
    }

    /**
     * An empty or null source selects item mode. Shape and radius expressions are only parsed for
     * source mode.
     */
    private boolean parseContent(Element element) {
        if (TextUtils.isEmpty(runtimeFlags.getSource()))
            return parseItems(element);
        else {
            shapeValue = Expression.parse(element.getAttribute("shape"), root);
            radiusValue = Expression.parse(element.getAttribute("radius"), root);
            return true;
        }
    }

    /**
     * Any exception after the null check is logged and swallowed, so the widget is still created,
     * keeping whatever fields were set before the failure.
     */
    private void parseElement(Element element) throws WidgetException {
        if (element == null) throw new WidgetException("null element or null root");
        try {
            durationValue = Expression.parse(element.getAttribute("duration"), root);
            styleValue = Expression.parse(element.getAttribute("style"), root);
            shakeTimeValue = Expression.parse(element.getAttribute("shaketime"), root);
            startValue = Expression.parse(element.getAttribute("start"), root);
            controlModeValue = Expression.parse(element.getAttribute("controlMode"), root);
            translateXValue = Expression.parse(element.getAttribute("translateX"), root);
            translateYValue = Expression.parse(element.getAttribute("translateY"), root);
            reverse = Boolean.parseBoolean(element.getAttribute("reverse"));
            configureRepeat();
            unlock = Boolean.parseBoolean(element.getAttribute("unlock"));
            random = createRandom();
            // The random generator must exist before parseContent, because buildBitmapIndex draws
            // from it.
            parseContent(element);
            // After parseContent, which parses the radius this reads.
            readParameters();
        } catch (Exception e) {
            EngineLog.warning("ParticleScatter", e.getMessage() + "");
            return;
        }
    }

    /**
     * Parsing stops at the first bad Item but keeps the items parsed before it. Returns true only
     * when at least one bitmap was loaded.
     */
    private boolean parseItems(Element e) {
        bitmaps = new ArrayList<Bitmap>();
        itemCounts = new ArrayList<Integer>();
        parseAreas(e);
        centerXValue = Expression.parse(e.getAttribute("centerX"), root);
        centerYValue = Expression.parse(e.getAttribute("centerY"), root);
        try {
            NodeList list = e.getElementsByTagName("Item");
            int total = 0;
            if (list != null) {
                int count = list.getLength();
                for (int i = 0; i < count; i++) {
                    e = (Element) list.item(i);
                    String src = e.getAttribute("src");
                    // Item sizes are capped at 500 px on each side.
                    int width = Integer.parseInt(e.getAttribute("width")), height = Integer.parseInt(e.getAttribute("height"));
                    if (width > 500) width = 500;
                    if (height > 500) height = 500;
                    bitmaps.add(scaleBitmap(host.getResourceManager().getSourcesBitmap(src), width, height));
                    int itemCount = Integer.parseInt(e.getAttribute("number"));
                    // Counts of 4 or less become 10.
                    if (itemCount <= 4) itemCount = 10;
                    lastItemCount = itemCount;
                    total += itemCount;
                    // Running totals are stored: numbers 20, 3 and 30 become 20, 30 and 60,
                    // because the 3 is raised to 10.
                    itemCounts.add(total);
                }
            }
        } catch (Exception ex) {
            EngineLog.info("ParticleScatter", "parserItem error: " + ex);
        }
        if (!bitmaps.isEmpty()) {
            buildBitmapIndex();
            return true;
        }
        return false;
    }

    /**
     * width and height, used to size the particle grid, have a floor of 20, but the bounds rect
     * keeps the real size. A 12 px wide widget gets a 20 px grid width and 12 px wide bounds.
     */
    private void updateBounds() {
        if (getWidth() <= 20) {
            width = 20;
        } else {
            width = getWidth();
        }
        if (getHeight() <= 20) {
            height = 20;
        } else {
            height = getHeight();
        }
        left = getLeft();
        right = getLeft() + getWidth();
        top = getTop();
        bottom = getTop() + getHeight();
        bounds = new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    // picks a random bitmap for each particle, weighted by the item counts
    private void buildBitmapIndex() {
        int size = itemCounts.size();
        int maxCount = itemCounts.get(size - 1);
        if (maxCount == 0) maxCount = 1;
        bitmapIndex = new int[maxCount];
        int mark;
        int count = itemCounts.size();
        for (int i = 0; i < maxCount; i++) {
            // A draw is mapped to the first cumulative total above it. With totals 20, 30 and 60,
            // a draw of 25 picks item 1, so items are chosen with weights 20/60, 10/60 and 30/60.
            mark = random.nextInt(maxCount);
            for (int m = 0; m < count; m++) {
                if (mark < itemCounts.get(m)) {
                    bitmapIndex[i] = m;
                    break;
                }
            }
        }
    }

    /**
     * The grid spans col * 2 * particleRadius, so subtracting half of that centres it on the press
     * point. With pressX=200, col=10 and radius 5, originX is 150 and spread positions run from
     * 150 up to 250.
     */
    private void setOrigin(int col, int row) {
        originX = pressX - (col * particleRadius);
        originY = pressY - (row * particleRadius);
        spreadScale = 1;
    }

    /**
     * Moves bounds to the widget's current x and y and keeps its size.
     */
    private void updateRect() {
        this.bounds.set((int) getX(), (int) getY(),
                (int) (getX() + bounds.width()), (int) (getY() + bounds.height()));
    }

    private AreaBounds parseArea(String left, String top, String right, String bottom) {
        return new AreaBounds(Expression.parse(left, root), Expression.parse(top, root),
                Expression.parse(right, root), Expression.parse(bottom, root));
    }

    /**
     * In reverse mode the animation plays forward and then once backward, so the scatter
     * reassembles and the run takes twice the duration.
     */
    private void configureRepeat() {
        if (this.reverse) {
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(1);
        }
    }

    /**
     * Only a value of 1 starts a scatter, and only when controlMode is not 0. readParameters
     * truncates the start value first, so 1.7 also counts as 1.
     */
    private void onProgress(float progress) {
        if (Math.abs(progress - 1) < 0.0001f) {
            if (controlMode == 0) {
                return;
            }
            startScatter();
        }
    }

    /**
     * The first index is the row and the second the column. Each offset adds a random amount below
     * spreadScale * count * 2 * particleRadius, which is up to 40 px for 4 columns of radius 5.
     */
    private void randomizeOffsets(int j, int i, float originX, float originY, int col, int row) {
        particles[j][i].originX = spreadScale * random.nextFloat() * col * particleRadius * 2
                + originX;
        particles[j][i].originY = spreadScale * random.nextFloat() * row * particleRadius * 2
                + originY;
    }

    /**
     * Values outside 1 to 10 fall back to style 1, the falling particles.
     */
    private void setStyleFromValue(float value) {
        if (value < 1 || value > 10)
            value = 1;
        this.style = (int) value;
    }

    /**
     * A running animation is never restarted. Item mode scatters around the configured centre, and
     * source mode scatters from the widget's current position.
     */
    private void startScatter() {
        if (animator.isStarted())
            return;
        if (runtimeFlags.getSource() == null) {
            this.pressX = (float) EngineUtils.getDoubleFromConfig(centerXValue, host, 0);
            this.pressY = (float) EngineUtils.getDoubleFromConfig(centerYValue, host, 0);
            launch();
        } else if (this.enabled || this.reverse) {
            this.startX = getX();
            this.startY = getY();
            updateRect();
            scheduleStart();
        }
    }

    /**
     * startRunnable is posted to run once the full duration plus shake time has passed.
     */
    private void scheduleStart() {
        launch();
        host.getHandler().postDelayed(startRunnable, duration + shakeTime);
    }

    /**
     * Needs the random generator, so nothing is built when element parsing failed before
     * createRandom.
     */
    private void buildParticles() {
        if (random == null)
            return;
        int particleX, particleY;
        Bitmap bitmap = null;
        if (runtimeFlags.getSource() != null) {
            // One particle per 2r by 2r cell: a width of 300 with radius 5 gives 30 columns.
            particleX = (int) (width / (particleRadius * 2));
            particleY = (int) (height / (particleRadius * 2));
            if (sourceBitmap != null) {
                // A copy is scaled because scaleBitmap may recycle its input, and sourceBitmap is
                // still drawn by draw.
                bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap = scaleBitmap(bitmap, (int) width, (int) height);
            } else
                bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        } else {
            int size = itemCounts.size();
            int maxCount = size > 0 ? itemCounts.get(size - 1) : 0;
            // Item mode uses a square grid of floor(sqrt(total)) per side, so a total of 60 gives
            // 7 by 7 = 49 particles, fewer than the 60 bitmap slots.
            particleX = (int) (Math.sqrt(maxCount));
            particleY = particleX;
            float px = pressX, py = pressY;
            bounds = new Rect((int) (px - particleX / 2f), (int) (py - particleY / 2f), (int) (px + particleX / 2f), (int) (py + particleY / 2f));
        }
        // Rows first, so particles[i][j] is row i and column j.
        particles = (Particle[][]) Array.newInstance(Particle.class, particleY, particleX);
        float translateX, translateY;
        translateX = (float) EngineUtils.getDoubleFromConfig(translateXValue, host, 3);
        translateY = (float) EngineUtils.getDoubleFromConfig(translateYValue, host, 4);
        int r = particleRadius;
        for (int i = 0; i < particleY; i++) {
            for (int j = 0; j < particleX; j++) {
                int color = 0;
                if (runtimeFlags.getSource() != null) {
                    // Each colour is sampled at the centre of its cell. The last centre is at most
                    // width minus r, so it stays inside the scaled bitmap.
                    sampleX = j * r * 2 + r;
                    sampleY = i * r * 2 + r;
                    color = bitmap.getPixel(sampleX, sampleY);
                }
                createParticle(particleX, particleY, i, j, color, random, translateX, translateY);
            }
        }
        // The particles keep only the sampled colours, so the working bitmap is released once
        // sampling is done.
        if (bitmap != null) bitmap.recycle();
    }

    /**
     * Radii below 5 become 5 and also set particleSize to 5. Duration defaults to 1000 ms and
     * shake time to 150 ms, clamped at 0.
     */
    private void readParameters() {
        int dim = (int) EngineUtils.getDoubleFromConfig(radiusValue, host, 2);
        if (dim < 5) {
            particleRadius = 5;
            particleSize = 5;
        } else particleRadius = dim;
        duration = (long) (int) EngineUtils.getDoubleFromConfig(durationValue, host, 1000);
        delayRatio = shakeTime / (float) (duration + shakeTime);
        int sk = (int) EngineUtils.getDoubleFromConfig(shakeTimeValue, host, 150);
        if (sk < 0) sk = 0;
        this.shakeTime = (long) sk;
        // With the defaults this gives 150 / 1150, about 0.13 of the run spent shaking.
        delayRatio = shakeTime / (float) (duration + shakeTime);
        setStyleFromValue((int) EngineUtils.getDoubleFromConfig(styleValue, host, 1));
        controlMode = (int) EngineUtils.getDoubleFromConfig(controlModeValue, host, 0);
        // Must run last, because a scatter started here uses the duration, style and radius read
        // above.
        onProgress((int) EngineUtils.getDoubleFromConfig(startValue, host, 0));
    }

    /**
     * Non-positive target sizes become 40 px. Scaling 100 px to 50 px uses a factor of 0.5.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = w, newHeight = h;
        if (w <= 0) newWidth = 40;
        if (h <= 0) newHeight = 40;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Bitmap result;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // The input is recycled unless the result has the same size and pixels, so callers must
        // not use the passed bitmap afterwards.
        if (!bitmap.sameAs(result))
            bitmap.recycle();
        return result;
    }

    /**
     * frameCount is duration divided by the frame rate, so 1000 ms at 60 gives 16.
     */
    public void launch() {
        animator.setDuration(duration + shakeTime);
        // The root's frame rate is 0 before the widget has started or when the root sets none; the
        // engine then draws at its maximum of 60 fps.
        frameCount = (int) (duration / (host.getFrameRate() > 0 ? host.getFrameRate() : 60));
        buildParticles();
        // The animator start is posted to the host handler, but running is set at once, so draw
        // can see running true before the animator has started.
        host.getHandler().post(new Runnable() {

            @Override
            public void run() {
                animator.start();
            }
        });
        running = true;

    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds are refreshed on every draw, so the grid follows the widget's size and position.
        updateBounds();
        if (runtimeFlags.getSource() != null) {
            if (sourceBitmap == null) return;
            // Source mode before or after a run: while idle the whole image is drawn. After a
            // finished non-reverse run nothing is drawn, so the image stays gone; after a reverse
            // run the image is drawn again at full opacity.
            if (!animator.isStarted()) {
                if (running) {
                    if (reverse) {
                        running = false;
                        paint.setAlpha(255);
                    } else
                        return;
                }
                canvas.drawBitmap(sourceBitmap, null, bounds, paint);
                return;
            }
        }
        drawParticles(canvas);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                pressX = event.getX();
                pressY = event.getY();
                touchX = event.getX();
                touchY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (controlMode == 1) {
                    break;
                }
                if (animator.isStarted()) {
                    break;
                }
                handleTouchUp();
                break;
            }
        }
        // Returns false for every event.
        return false;
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
        running = false;
        // Resetting the paint also clears the anti-alias flag set in the constructor.
        paint.reset();
    }
}
