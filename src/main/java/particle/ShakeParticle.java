/*
 * Jitters at its origin until lifetime, stays hidden until a random startTime up to 1.2 later,
 * then moves with constant acceleration and fades. Vertical acceleration is negated when velocityY
 * is negative.
 */
package particle;

import android.graphics.Rect;

import java.security.SecureRandom;

public class ShakeParticle extends Particle {


    public ShakeParticle(int color, int particleSize, Rect bounds, SecureRandom random, float duration, float velocityX, float velocityY, int speed, float lifetime) {
        super(color, particleSize, bounds, random, duration, velocityX, velocityY, speed, lifetime);
         if(random.nextBoolean()){
            direction = -1;
        }
        startTime= lifetime + random.nextFloat() * 1.2f;
        // The origin only shifts right, by up to twice the particle size; the later drift side is
        // decided by direction alone.
        originX = bounds.centerX() + particleSize * 2.f * random.nextFloat();
        originY = bounds.centerY();
        accelX = range / particleSize * 9.f * random.nextFloat();
        accelY = range / particleSize * 3.f;
        if (velocityY<0)
              accelY=-accelY;
        }
    @Override
    public void update(float timedelta) {
        if (!advance(timedelta)) {
            if (timedelta >= startTime) {
                age = (speed * (timedelta - startTime));
                // The horizontal term is scaled by velocityX again and by 0.03, with direction
                // choosing the side.
                posX = originX +  (direction * (velocityX * age + 0.5f *  accelX * age * age) * 0.03f * velocityX);
                posY = originY + velocityY * age + 0.5f * accelY * age * age;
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
