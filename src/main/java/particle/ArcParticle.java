/*
 * Pushes a particle outward from the bounds' center, in the direction of its launch point, and
 * fades it out over duration. launchFrom must run before update: it sets the origin and the final
 * offset, and update scales that offset by an eased progress.
 */
package particle;

import android.graphics.Rect;

import java.security.SecureRandom;

public class ArcParticle extends Particle {

    private float offsetX;
    private float offsetY;

    public ArcParticle(int color, int particleSize, Rect bounds, SecureRandom random, float duration, float velocityX, float velocityY, int speed, float lifetime) {
        super(color, particleSize, bounds, random, duration, velocityX, velocityY, speed, lifetime);
        accelX = range / scale * 9.0f * random.nextFloat();
        accelY = range / scale * 9.0f * random.nextFloat();
    }

    @Override
    public void update(float timedelta) {
        float prc = timedelta / duration;
        alpha = 1.0f - prc;
        float prcEased = easeOut(prc);
        posX = originX + offsetX * prcEased;
        posY = originY + offsetY * prcEased;
    }

    private float easeOut(float prc) {
        // The fourth root eases out: prc 0.0625 already gives 0.5, so most of the movement happens
        // early.
        return (float) Math.pow(prc, 0.25d);
    }

    public void launchFrom(float originX, float originY) {
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        this.originX = originX;
        this.originY = originY;
        float dx = originX - centerX;
        float dy = originY - centerY;
        double angle = Math.acos(dx / Math.sqrt((dx * dx) + (dy * dy)));
        // acos only covers 0 to pi, so a point above the center (dy below zero) is mirrored into
        // pi to 2 pi to cover the full circle.
        if (dy < 0.0f) {
            angle = 2 * Math.PI - angle;
        }
        age = speed * duration;
        offsetX = (float) (((velocityX * accelX) * age) * 0.3f * Math.cos(angle));
        offsetY = (float) (((velocityX * accelY) * age) * 0.3f * Math.sin(angle));
     }
}
