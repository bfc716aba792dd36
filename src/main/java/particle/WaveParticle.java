/*
 * Jitters until lifetime and hides until a random startTime. After that it moves vertically from
 * its origin at a constant rate while fading. Meanwhile its x jumps to a fresh random spot within
 * 20 units on each update.
 */
package particle;

import android.graphics.Rect;

import java.security.SecureRandom;

public class WaveParticle extends Particle {

     public WaveParticle(int color, int particleSize, Rect bounds, SecureRandom random, float duration, float velocityX, float velocityY, int speed, float lifetime) {
        super(color, particleSize, bounds, random, duration, velocityX, velocityY, speed, lifetime);
        // With a positive range and velocityY, accelY is negative, so posY decreases as age grows.
        accelY = range / particleSize * -9f * random.nextFloat();
        if(random.nextBoolean()){
            direction = -1;
         }
         startTime= lifetime + random.nextFloat() * 0.5f;

      }

    @Override
    public void update(float timedelta) {
        if (!advance(timedelta)) {
            if (timedelta >= startTime) {
                age = (speed * (timedelta - startTime));
                posX = originX + random.nextFloat() * 20f;
                posY = originY + (velocityY * accelY * age * 0.1f);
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
