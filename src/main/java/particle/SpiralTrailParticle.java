/*
 * A SpiralParticle variant that first jitters via advance until lifetime. After startTime it moves
 * only horizontally from its origin while fading. On that path posY is not recomputed and keeps
 * its last value.
 */
package particle;

import android.graphics.Rect;

import java.security.SecureRandom;

public class SpiralTrailParticle extends SpiralParticle {

    public SpiralTrailParticle(int color, int particleSize, Rect bounds, SecureRandom random, float duration, float velocityX, float velocityY, int speed, float lifetime) {
        // Reuses the parent's setup: centered origin, random accelerations, spread, axis signs and
        // startTime.
        super(color, particleSize, bounds, random, duration, velocityX, velocityY, speed, lifetime);
    }

    @Override
    public void update(float timedelta) {
        if (!this.advance(timedelta)) {
            if (timedelta >= startTime) {
                age = (speed * (timedelta - startTime));
                posX = originX +  (direction * velocityX * accelX * age * 0.3f);
                alpha = (duration - (timedelta - startTime))/(duration - startTime);
            } else {
                alpha = 0.0f;
                posX = originX;
                posY = originY;
                age=0;
            }
        }
     }
}
