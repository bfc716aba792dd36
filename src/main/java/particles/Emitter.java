/*
 * Builds a fixed set of particles that share one bitmap from an emitter XML element, then moves,
 * draws and hit-tests them each frame. parseAttributes reads the count and bitmap and calls
 * parseElements to read the init and trigger elements. It then calls createParticle once per
 * count, so every initial value is set before any frame runs. update moves particles using the
 * shared Speed and hands each one to its ParticleGroup to wrap. draw applies the group's alpha and
 * size modifiers and stores the drawn scale, which contains and update read back.
 */
package particles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.ui.ButtonWidget;
import app.util.EngineUtils;
import app.util.EngineLog;

import command.CommandTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Emitter {
    /**
     * Besides tagging log lines, ParticleGroup uses this value as the element name when it looks
     * up emitter elements.
     */
    final static String TAG = "c";
    private final Speed speed;
    /**
     * Only parseAttributes adds to this list, so it holds count entries, or fewer if particle
     * creation throws partway through.
     */
    private final List<ViewTransform> particles = new ArrayList<>();
    private Bitmap bitmap;
    /**
     * Bitmap size in pixels; createParticle uses it for the pivot, contains for the hit box, and
     * update to damp movement.
     */
    private int width;
    private int height;
    private PositionInit positionInit;
    private VelocityInit velocityInit;
    private RotationInit rotationInit;
    private RotationSpeedInit rotationSpeedInit;
    private ScaleInit scaleInit;
    private ArrayList<CommandTrigger> triggers = new ArrayList<>();
    private Paint paint;
    private int count;

    public Emitter(Speed speed) {
        this.speed = speed;
    }

    /**
     * Each loop overwrites its field, so when an element kind appears more than once the last one
     * wins. getElementsByTagName searches all descendants, not only direct children. An exception
     * skips every later kind in this order, then gets logged.
     */
    private void parseElements(Element element, ParticleGroup group, EngineWidgetRoot context) {
        try {
            NodeList initList;
            initList = element.getElementsByTagName(VelocityInit.TAG);
            if (null != initList) {
                final int length = initList.getLength();

                for (int i = 0; i < length; i++) {
                    Element init = (Element) initList.item(i);
                    velocityInit = new VelocityInit();
                    velocityInit.parse(init, context);
                }
            }

            initList = element.getElementsByTagName(RotationInit.TAG);
            if (null != initList) {
                final int length = initList.getLength();

                for (int i = 0; i < length; i++) {
                    Element init = (Element) initList.item(i);
                    rotationInit = new RotationInit();
                    rotationInit.parse(init, context);
                }
            }

            initList = element.getElementsByTagName(PositionInit.TAG);
            if (null != initList) {
                final int length = initList.getLength();

                for (int i = 0; i < length; i++) {
                    Element init = (Element) initList.item(i);
                    positionInit = new PositionInit();
                    positionInit.parse(init, context);
                }
            }

            initList = element.getElementsByTagName(RotationSpeedInit.TAG);
            if (null != initList) {
                final int length = initList.getLength();

                for (int i = 0; i < length; i++) {
                    Element init = (Element) initList.item(i);
                    rotationSpeedInit = new RotationSpeedInit();
                    rotationSpeedInit.parse(init, context);
                }
            }

            initList = element.getElementsByTagName(ScaleInit.TAG);
            if (null != initList) {
                final int length = initList.getLength();

                for (int i = 0; i < length; i++) {
                    Element init = (Element) initList.item(i);
                    scaleInit = new ScaleInit();
                    scaleInit.parse(init, context);
                }
            }

            // Triggers accumulate across all matching elements; a null result from
            // CommandTrigger.parse is dropped.
            NodeList triggerList = element.getElementsByTagName("Trigger");
            if (null != triggerList) {
                final int nodeLength = triggerList.getLength();
                for (int i = 0; i < nodeLength; i++) {
                    Element triggerElement = (Element) triggerList.item(i);
                    CommandTrigger trigger = CommandTrigger.parse(triggerElement, context);
                    if (trigger != null) {
                        triggers.add(trigger);
                    }
                }
            }
        } catch (Exception e) {
            EngineLog.info(TAG, "parseElement error: " + e);
        }
    }

    /**
     * Modifier.evaluate returns -1 when the particle is outside its area. Any negative result
     * therefore counts as no match, including a negative interpolated value. A particle that no
     * alpha modifier covers is drawn fully opaque.
     */
    void draw(Canvas canvas, List<ParticleGroup.AlphaModifier> alphaModifiers, List<ParticleGroup.SizeModifier> sizeModifiers, EngineWidgetRoot context) {
        for (ViewTransform transform : particles) {
            int alpha = 255;

            // the first modifier whose area contains the particle decides its alpha
            for (ParticleGroup.AlphaModifier modifier : alphaModifiers) {
                final int tempAlpha = (int) modifier.evaluate(transform.x, transform.y, context);
                if (tempAlpha >= 0) {
                    alpha = tempAlpha;
                    break;
                }
            }

            // Only the first covering size modifier applies, and it multiplies baseScale. For
            // example, baseScale 0.8 with a modifier value of 1.5 draws at 1.2.
            float size = transform.baseScale;

            for (ParticleGroup.SizeModifier modifier : sizeModifiers) {
                float current = modifier.evaluate(transform.x, transform.y, context);
                if (current >= 0) {
                    size *= current;
                    break;
                }
            }

            // The matrix rotates about the bitmap centre, moves that centre onto (x, y) and then
            // scales about (x, y), so x and y are the particle's centre. For a 100x60 bitmap at
            // (300,400), the pivot is (50,30), the translation is (250,370), and the centre lands
            // on (300,400).
            transform.matrix.reset();
            transform.matrix.postRotate(transform.angle, transform.pivotX, transform.pivotY);
            transform.matrix.postTranslate(transform.x - transform.pivotX, transform.y - transform.pivotY);
            transform.matrix.postScale(size, size, transform.x, transform.y);
            // The drawn scale is kept, since contains and update read it back.
            transform.drawnScale = size;

            // One Paint is shared by all particles, so alpha must be set again before each bitmap
            // is drawn.
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, transform.matrix, paint);
        }
    }

    /**
     * A PositionInit with isRandom false puts the particle at its expressions, truncated to int.
     * With no PositionInit, or with isRandom true, the particle spawns at a random point in the
     * group's area.
     */
    ViewTransform createParticle(ParticleGroup group, int width, int height, EngineWidgetRoot context) {
        ViewTransform transform = new ViewTransform();
        transform.pivotX = width / 2f;
        transform.pivotY = height / 2f;
        if (null != positionInit && !positionInit.isRandom) {
            transform.x = (int) EngineUtils.getDoubleFromConfig(positionInit.xCoordinate, context, 0);
            transform.y = (int) EngineUtils.getDoubleFromConfig(positionInit.yCoordinate, context, 0);
        } else {
            transform.x = group.randomX();
            transform.y = group.randomY();
        }

        // Without init elements, the angle is 0 to 359 and the rotation speed is 0 to 30 degrees
        // per update.
        transform.angle = rotationInit != null ? rotationInit.evaluate(group.random) : group.random.nextInt(360);
        transform.rotationSpeed = rotationSpeedInit != null ? rotationSpeedInit.evaluate(group.random, context) : group.random.nextInt(31);

        // Without a VelocityInit the velocity fields keep the values ViewTransform starts with.
        if (velocityInit != null) {
            float[] velocity = velocityInit.evaluate(group.random, context);
            transform.velocityX = velocity[0];
            transform.velocityY = velocity[1];
        }

        // drawnScale starts equal to baseScale so hit tests work before the first draw.
        transform.baseScale = scaleInit != null ? scaleInit.evaluate(group.random, context) : 1;
        transform.drawnScale = transform.baseScale;
        return transform;
    }

    /**
     * The hit box is centred on (x, y), sized by drawnScale, and ignores rotation. A 100x60 bitmap
     * at scale 0.5 centred at (300,400) spans x 275 to 325 and y 385 to 415. The check returns on
     * the first particle hit.
     */
    boolean contains(float x, float y) {
        for (ViewTransform transform : particles) {
            final float currentWidth = width * transform.drawnScale / 2f;
            final float currentHeight = height * transform.drawnScale / 2f;
            if (x >= transform.x - currentWidth &&
                    x <= transform.x + currentWidth &&
                    y >= transform.y - currentHeight &&
                    y <= transform.y + currentHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fires every trigger registered for a double tap, in parse order; fireDown and fireUp do the
     * same for their own event types.
     */
    void fireDouble() {
        for (CommandTrigger trigger : triggers) {
            if (trigger.getActionType() == ButtonWidget.ButtonEvent.Double) {
                trigger.fire();
            }
        }
    }

    void fireDown() {
        for (CommandTrigger trigger : triggers) {
            if (trigger.getActionType() == ButtonWidget.ButtonEvent.Down) {
                trigger.fire();
            }
        }
    }

    void fireUp() {
        for (CommandTrigger trigger : triggers) {
            if (trigger.getActionType() == ButtonWidget.ButtonEvent.Up) {
                trigger.fire();
            }
        }
    }

    /**
     * count must parse to a positive number. A missing or non-numeric count throws, gets logged,
     * and leaves the emitter empty. A null bitmap or one with no area returns before paint or
     * particles exist. That is harmless because draw touches paint only inside its loop over
     * particles.
     */
    void parseAttributes(Element element, EngineWidgetRoot context, ParticleGroup group) {
        try {
            count = Integer.parseInt(element.getAttribute("count"));
            if (count <= 0) {
                return;
            }
            String src = element.getAttribute("src");
            bitmap = context.getResourceManager().getSourcesBitmap(src);

            if (null == bitmap) {
                return;
            }

            width = bitmap.getWidth();
            height = bitmap.getHeight();

            if (width <= 0 || height <= 0) {
                return;
            }

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // This call must come before the creation loop, because createParticle reads the init
            // fields it sets. If creation throws, for example when a random bound is not positive,
            // the loop stops and the particles made so far are kept.
            parseElements(element, group, context);

            for (int i = 0; i < count; i++) {
                final ViewTransform transform = createParticle(group, width, height, context);
                particles.add(transform);
            }
        } catch (Exception e) {
            EngineLog.error(TAG, "parseAttributes error: " + e);
        }
    }

    /**
     * With drawnScale 0 the divisor below would be zero, so such particles are not moved, though
     * they still rotate.
     */
    void update(ParticleGroup group) {
        for (ViewTransform transform : particles) {
            if (transform.drawnScale != 0) {
                // move by the signed square root of the scaled velocity
                float factor = (float) (speed.factor / Math.sqrt(width * transform.drawnScale));
                // Example: Speed.factor 65, width 100 and drawnScale 1 give a factor of 6.5. A
                // velocityX of 10 then gives 65, and the square root moves the particle 8.06 px; a
                // velocityX of -10 moves it -8.06 px. Larger particles move more slowly.
                float value = (transform.velocityX + speed.offsetX) * factor;
                // A value of exactly 0 takes the negative branch and yields -0, so the position
                // does not change.
                value = value > 0 ? (float) Math.sqrt(value) : -(float) Math.sqrt(-value);
                transform.x += value;
                factor = (float) (speed.factor / Math.sqrt(height * transform.drawnScale));
                value = (transform.velocityY + speed.offsetY) * factor;
                value = value > 0 ? (float) Math.sqrt(value) : -(float) Math.sqrt(-value);
                transform.y += value;
                // The group wraps the particle only after both axes have moved.
                group.wrapParticle(transform);
            }

            if (transform.rotationSpeed != 0) {
                transform.angle += transform.rotationSpeed;
                // Java's remainder keeps the sign, so the angle stays between -360 and 360
                // exclusive.
                transform.angle %= 360;
            }
        }
    }

    /**
     * Random unless isRandom is exactly "false". A random angle comes from nextInt(721) - 360, so
     * it lies between -360 and 360 inclusive.
     */
    private static class RotationInit {
        private final static String TAG = "c$b";
        private boolean isRandom;
        private int angle;

        int evaluate(Random random) {
            return isRandom ? random.nextInt(721) - 360 : angle;
        }

        void parse(Element element, EngineWidgetRoot context) {
            try {
                isRandom = !"false".equals(element.getAttribute("isRandom"));
                String strAngle = element.getAttribute("angle");
                if (TextUtils.isEmpty(strAngle)) {
                    return;
                }

                // For example, "450" stores 90 and "-450" stores -90. A non-numeric value throws,
                // gets logged, and leaves the angle at 0.
                angle = Integer.parseInt(strAngle) % 360;
            } catch (Exception e) {
                EngineLog.errorWithThrowable(TAG, "parseAttributes", e);
            }
        }
    }

    /**
     * Random only when isRandom is exactly "true". A random speed is lowestAngleVelocity plus
     * nextInt(angleVelocity); with 10 and 5 that gives 5 to 14. nextInt throws if its bound is not
     * positive. The sum is truncated to int.
     */
    private static class RotationSpeedInit {
        private final static String TAG = "c$c";
        private boolean isRandom;
        private Expression lowestAngleVelocity;
        private Expression angleVelocity;

        int evaluate(Random random, EngineWidgetRoot context) {
            return isRandom ? (int) (random.nextInt(
                    (int) EngineUtils.getDoubleFromConfig(
                            angleVelocity,
                            context,
                            0)
            ) + EngineUtils.getDoubleFromConfig(
                    lowestAngleVelocity,
                    context,
                    0))
                    :
                    (int) EngineUtils.getDoubleFromConfig(
                            angleVelocity,
                            context,
                            0);
        }

        void parse(Element element, EngineWidgetRoot context) {
            isRandom = "true".equals(element.getAttribute("isRandom"));
            angleVelocity = Expression.parse(element.getAttribute("angleVelocity"), context);
            lowestAngleVelocity = Expression.parse(element.getAttribute("lowestAngleVelocity"), context);
        }
    }

    /**
     * Random only when isRandom is exactly "true". A random scale is lowestWeight + nextFloat() *
     * Weight, so lowestWeight 0.1 and Weight 1 give 0.1 up to but not including 1.1. The weight
     * comes from the capitalised "Weight" attribute.
     */
    private static class ScaleInit {
        private final static String TAG = "c$f";
        private boolean isRandom;
        private Expression weight;
        private float lowestWeight = 0.1f;

        float evaluate(Random random, EngineWidgetRoot context) {
            return isRandom ?
                    (float) (lowestWeight + random.nextFloat() *
                            EngineUtils.getDoubleFromConfig(
                                    weight,
                                    context,
                                    1)
                    )
                    :
                    (float) EngineUtils.getDoubleFromConfig(
                            weight,
                            context,
                            1);
        }

        void parse(Element element, EngineWidgetRoot context) {
            try {
                isRandom = "true".equals(element.getAttribute("isRandom"));
                weight = Expression.parse(element.getAttribute("Weight"), context);
                String lowest = element.getAttribute("lowestWeight");
                if (TextUtils.isEmpty(lowest)) {
                    return;
                }

                // A non-numeric value throws here and leaves 0.1.
                lowestWeight = Float.parseFloat(lowest);
            } catch (Exception e) {
                EngineLog.error(TAG, "parseAttributes error: " + e);
            }
        }
    }

    /**
     * Fixed unless isRandom is exactly "true". When it is true, createParticle ignores these
     * expressions and uses the group's random area.
     */
    private static class PositionInit {
        private final static String TAG = "c$d";
        private boolean isRandom;
        private Expression xCoordinate;
        private Expression yCoordinate;

        void parse(Element element, EngineWidgetRoot context) {
            isRandom = "true".equals(element.getAttribute("isRandom"));
            xCoordinate = Expression.parse(element.getAttribute("xCoordinate"), context);
            yCoordinate = Expression.parse(element.getAttribute("yCoordinate"), context);
        }
    }

    /**
     * Random unless isRandom is exactly "false". The two components are stored in velocityX and
     * velocityY and read by update.
     */
    private static class VelocityInit {
        private final static String TAG = "c$e";
        private boolean isRandom;
        private Expression velocityX;
        private Expression velocityY;
        private Expression lowestVelocityX;
        private Expression lowestVelocityY;

        /**
         * On each random axis the result is lowest plus nextInt(velocity), so lowestVelocityX -5
         * and velocityX 10 give -5 to 4. A non-positive velocity makes nextInt throw, and the
         * exception reaches the caller.
         */
        float[] evaluate(Random random, EngineWidgetRoot context) {
            float[] result = new float[2];
            if (isRandom) {
                result[0] = (float) (EngineUtils.getDoubleFromConfig(
                        lowestVelocityX,
                        context,
                        0
                ) + random.nextInt((int) EngineUtils.getDoubleFromConfig(
                        velocityX,
                        context,
                        1)
                ));
                result[1] = (float) (EngineUtils.getDoubleFromConfig(
                        lowestVelocityY,
                        context,
                        0
                ) + random.nextInt((int) EngineUtils.getDoubleFromConfig(
                        velocityY,
                        context,
                        1))
                );
            } else {
                result[0] = (float)
                        EngineUtils.getDoubleFromConfig(
                                velocityX,
                                context,
                                0);
                result[1] = (float)
                        EngineUtils.getDoubleFromConfig(
                                velocityY,
                                context,
                                0);
            }
            return result;
        }

        void parse(Element element, EngineWidgetRoot context) {
            isRandom = !"false".equals(element.getAttribute("isRandom"));
            velocityX = Expression.parse(element.getAttribute("velocityX"), context);
            velocityY = Expression.parse(element.getAttribute("velocityY"), context);
            lowestVelocityX = Expression.parse(element.getAttribute("lowestVelocityX"), context);
            lowestVelocityY = Expression.parse(element.getAttribute("lowestVelocityY"), context);
        }
    }
}
