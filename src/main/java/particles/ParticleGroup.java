/*
 * Holds a rectangular area, the alpha and size modifiers that apply inside it, and the emitters
 * whose particles move within it. parseAttributes reads the area expressions and then parseElement
 * builds the modifiers and emitters, which spawn particles through randomX and randomY.
 * computeBounds runs last and caches the right and bottom edges that wrapParticle reads. Each
 * frame, update moves particles through every emitter, and draw renders them and posts an
 * invalidate on the keyguard view so drawing continues. Touch points go to the fire methods, which
 * forward to every emitter with a particle under the point.
 */
package particles;

import android.graphics.Canvas;
import android.text.TextUtils;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.util.EngineLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ParticleGroup {
    final static String TAG = "d";
    /**
     * One generator is shared by all emitters for spawn position, angle, rotation speed, velocity
     * and scale.
     */
    final Random random = new Random();
    Expression xValue;
    Expression yValue;
    Expression widthValue;
    Expression heightValue;
    /**
     * Cached right and bottom edges, set only by computeBounds; left, top and wrap distances are
     * re-evaluated on every call.
     */
    float maxX;
    float maxY;
    private EngineWidgetRoot context;
    private final List<AlphaModifier> alphaModifiers = new ArrayList<>();
    private final List<SizeModifier> sizeModifiers = new ArrayList<>();
    private final List<Emitter> emitters = new ArrayList<>();

    public ParticleGroup(EngineWidgetRoot context) {
        this.context = context;
    }

    /**
     * Without expressions the area starts at 0 and spans the screen size. Values are truncated to
     * int, so x 20 with width 300 gives a maxX of 320.
     */
    private void computeBounds() {
        final int x = (int) (xValue != null ? xValue.evaluate(context.getVariables()) : 0);
        final int y = (int) (yValue != null ? yValue.evaluate(context.getVariables()) : 0);
        final int width = (int) (widthValue != null ? widthValue.evaluate(context.getVariables()) : context.getScreenWidth());
        final int height = (int) (heightValue != null ? heightValue.evaluate(context.getVariables()) : context.getScreenHeight());

        maxX = x + width;
        maxY = y + height;
    }

    // a particle leaving the group's area re-enters on the opposite side
    void wrapParticle(ViewTransform particle) {
        // Each call shifts a particle by one width or height at most, so a particle far outside
        // the area takes several updates to return.
        if (particle.x < xValue.evaluate(context.getVariables())) {
            particle.x += widthValue.evaluate(context.getVariables());
        } else if (particle.x > maxX) {
            particle.x -= widthValue.evaluate(context.getVariables());
        }

        if (particle.y < yValue.evaluate(context.getVariables())) {
            particle.y += heightValue.evaluate(context.getVariables());
        } else if (particle.y > maxY) {
            particle.y -= heightValue.evaluate(context.getVariables());
        }
    }

    void draw(Canvas canvas, EngineWidgetRoot context) {
        for (Emitter emitter : emitters) {
            emitter.draw(canvas, alphaModifiers, sizeModifiers, context);
        }
        // Requesting invalidation from the draw keeps the animation redrawing. It uses the stored
        // context, not the parameter.
        this.context.getKeyguardView().postInvalidate();
    }

    float randomX() {
        // nextInt gives an integer offset from 0 to width - 1, so x 20 with width 300 yields 20 to
        // 319. A width below 1 makes nextInt throw.
        return (float) (xValue.evaluate(context.getVariables()) + random.nextInt((int) widthValue.evaluate(context.getVariables())));
    }

    float randomY() {
        return (float) (yValue.evaluate(context.getVariables()) + random.nextInt((int) heightValue.evaluate(context.getVariables())));
    }

    /**
     * Each emitter is tested on its own, so overlapping emitters all fire.
     */
    void fireDouble(float x, float y) {
        for (Emitter emitter : emitters) {
            if (emitter.contains(x, y)) {
                emitter.fireDouble();
            }
        }
    }

    void fireDown(float x, float y) {
        for (Emitter emitter : emitters) {
            if (emitter.contains(x, y)) {
                emitter.fireDown();
            }
        }
    }

    void fireUp(float x, float y) {
        for (Emitter emitter : emitters) {
            if (emitter.contains(x, y)) {
                emitter.fireUp();
            }
        }
    }

    /**
     * The area expressions must be set before parseElement, because emitters call randomX and
     * randomY while creating particles.
     */
    void parseAttributes(Element element, EngineWidgetRoot context, Speed speed) {
        xValue = Expression.parse(element.getAttribute("x"), context);
        yValue = Expression.parse(element.getAttribute("y"), context);
        widthValue = Expression.parse(element.getAttribute("width"), context);
        heightValue = Expression.parse(element.getAttribute("height"), context);
        parseElement(element, speed);
    }

    void update() {
        for (Emitter emitter : emitters) {
            emitter.update(this);
        }
    }

    /**
     * An exception skips the later steps, including computeBounds, which leaves maxX and maxY at
     * 0; it is only logged.
     */
    private void parseElement(Element element, Speed speed) {
        try {
            NodeList modifierList = element.getElementsByTagName(AlphaModifier.TAG);

            if (modifierList != null) {
                final int length = modifierList.getLength();

                for (int i = 0; i < length; i++) {
                    Element modifierElement = (Element) modifierList.item(i);
                    final AlphaModifier modifier = new AlphaModifier();
                    modifier.parseAttributes(modifierElement, context);
                    alphaModifiers.add(modifier);
                }
            }

            modifierList = element.getElementsByTagName(SizeModifier.TAG);
            if (modifierList != null) {
                final int length = modifierList.getLength();

                for (int i = 0; i < length; i++) {
                    Element modifierElement = (Element) modifierList.item(i);
                    final SizeModifier modifier = new SizeModifier();
                    modifier.parseAttributes(modifierElement, context);
                    sizeModifiers.add(modifier);
                }
            }

            NodeList emitterList = element.getElementsByTagName(Emitter.TAG);
            if (emitterList != null) {
                final int length = emitterList.getLength();

                for (int i = 0; i < length; i++) {
                    Element emitterElement = (Element) emitterList.item(i);
                    final Emitter emitter = new Emitter(speed);
                    emitter.parseAttributes(emitterElement, context, this);
                    emitters.add(emitter);
                }
            }

            computeBounds();
        } catch (Exception e) {
            EngineLog.info(TAG, "parseElement error: " + e);
        }
    }

    /**
     * Interpolates linearly from sizeStart to sizeEnd; Emitter.draw multiplies baseScale by the
     * result.
     */
    static class SizeModifier extends Modifier {
        private static final String TAG = "d$d";
        private Expression sizeStart;
        private Expression sizeEnd;

        SizeModifier() {
            super();
        }

        @Override
        protected float interpolate(float ratio, EngineWidgetRoot root) {
            // Example: sizeStart 1, sizeEnd 2 and a ratio of 0.25 give 1.25.
            return (float) (sizeStart.evaluate(root.getVariables()) + (sizeEnd.evaluate(root.getVariables()) - sizeStart.evaluate(root.getVariables())) * ratio);
        }

        @Override
        protected void parseSpecific(Element element, EngineWidgetRoot context) {
            sizeStart = Expression.parse(element.getAttribute("sizeStart"), context);
            sizeEnd = Expression.parse(element.getAttribute("sizeEnd"), context);
        }
    }

    static class AlphaModifier extends Modifier {
        private final static String TAG = "d$b";
        private Expression alphaStart;
        private Expression alphaEnd;

        AlphaModifier() {
            super();
        }

        @Override
        protected float interpolate(float ratio, EngineWidgetRoot root) {
            // Emitter.draw truncates this to int, so alphaStart 255, alphaEnd 0 and a ratio of 0.5
            // give 127.5, drawn as 127.
            return (float) (alphaStart.evaluate(root.getVariables()) + (alphaEnd.evaluate(root.getVariables()) - alphaStart.evaluate(root.getVariables())) * ratio);
        }

        @Override
        protected void parseSpecific(Element element, EngineWidgetRoot context) {
            alphaStart = Expression.parse(element.getAttribute("alphaStart"), context);
            alphaEnd = Expression.parse(element.getAttribute("alphaEnd"), context);
        }
    }

    abstract static class Modifier {
        protected Expression xValue;
        protected Expression yValue;
        protected Expression widthValue;
        protected Expression heightValue;
        // 1 = left, 2 = right, 3 = up, 4 = down
        protected int direction = 3;

        private Modifier() {
        }

        protected abstract float interpolate(float ratio, EngineWidgetRoot root);

        /**
         * Returns -1 outside the rectangle, whose edges count as inside, or when width or height
         * is not positive. Otherwise the ratio runs from 0 to 1 in the chosen direction. For up,
         * it is 0 at the bottom edge and 1 at the top: with y 0 and height 200, a particle at y 50
         * gets 0.75.
         */
        float evaluate(float x, float y, EngineWidgetRoot root) {
            final float xStart = (float) xValue.evaluate(root.getVariables());
            final float yStart = (float) yValue.evaluate(root.getVariables());
            final float width = (float) widthValue.evaluate(root.getVariables());
            final float height = (float) heightValue.evaluate(root.getVariables());

            final float xEnd = xStart + width;
            final float yEnd = yStart + height;

            if (x < xStart || x > xEnd || y < yStart || y > yEnd) {
                return -1;
            }

            final float ratio;

            if (width > 0 && height > 0) {
                switch (direction) {
                    case 1:
                        ratio = (xEnd - x) / width;
                        break;

                    case 2:
                        ratio = (x - xStart) / width;
                        break;

                    case 3:
                        ratio = (yEnd - y) / height;
                        break;

                    case 4:
                        ratio = (y - yStart) / height;
                        break;

                    default: {
                        ratio = 0;
                        break;
                    }
                }

                return interpolate(ratio, root);
            }
            return -1;
        }

        /**
         * An unknown non-empty direction falls back to up, and an empty one leaves the default.
         * parseSpecific runs last so that each subclass reads its own attributes.
         */
        void parseAttributes(Element element, EngineWidgetRoot context) {
            xValue = Expression.parse(element.getAttribute("x"), context);
            yValue = Expression.parse(element.getAttribute("y"), context);
            widthValue = Expression.parse(element.getAttribute("width"), context);
            heightValue = Expression.parse(element.getAttribute("height"), context);

            final String directionString = element.getAttribute("direction");
            if (!TextUtils.isEmpty(directionString)) {
                switch (element.getAttribute("direction")) {
                    case "left":
                        direction = 1;
                        break;
                    case "right":
                        direction = 2;
                        break;
                    case "down":
                        direction = 4;
                        break;
                    case "up":
                    default:
                        direction = 3;
                        break;
                }
            }
            parseSpecific(element, context);
        }

        protected abstract void parseSpecific(Element element, EngineWidgetRoot context);
    }
}
