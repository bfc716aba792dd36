/*
 * Jitters at its origin until lifetime, stays hidden until a random startTime, then shows at full
 * alpha and falls with a sideways drift. The origin is the bounds' center, shifted left or right
 * by up to twice the particle size.
 */
package particle;

import android.graphics.Rect;

import java.security.SecureRandom;

public class FallingParticle extends Particle {

     public FallingParticle(int color, int particleSize, Rect bounds, SecureRandom random, float duration, float velocityX, float velocityY, int speed, float lifetime) {
        super(color, particleSize, bounds, random, duration, velocityX, velocityY, speed, lifetime);
        if(random.nextBoolean()){
            direction = -1;
         }
        // startTime lands between lifetime and lifetime plus 0.9, which staggers when each
        // particle starts to fall.
        startTime= lifetime + random.nextFloat() * 0.9f;
        this.bounds = bounds;
        originX = bounds.centerX() + (random.nextBoolean() ? -1 : 1) * particleSize * 2 * random.nextFloat();
        originY = bounds.centerY();
        accelX = range / particleSize * 19.f * random.nextFloat();
        accelY = (range / particleSize) * 0.25f;
     }

    @Override
    public void update(float timedelta) {
        if (!advance(timedelta)) {
            if (timedelta >= startTime) {
                age = (speed * (timedelta - startTime));
                 // The horizontal term is scaled by velocityX a second time and by 0.01, and
                 // direction picks left or right.
                 posX = originX +  (direction * (velocityX * age + 0.5f * accelX * age * age) * 0.01f * velocityX);
                posY = originY + ((velocityY * age + 0.5f * accelY * age * age) * 3.0f );
                alpha = 1f;
            } else {
                alpha = 0.0f;
                posX = originX;
                posY = originY;
                age=0;
            }
        }
    }
}
