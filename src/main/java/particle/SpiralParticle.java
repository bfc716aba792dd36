/*
 * Moves out from the bounds' center in a straight line, with a random sign on each axis, and fades
 * once its random startTime passes. Unlike most of its siblings, its update skips advance. Before
 * startTime it just stays hidden at the origin.
 */
package particle;

import android.graphics.Rect;

import java.security.SecureRandom;

public class SpiralParticle extends Particle {

    private int dirY = 1;

    public SpiralParticle(int color, int particleSize, Rect bounds, SecureRandom random, float duration, float velocityX, float velocityY, int speed, float lifetime) {
        super(color, particleSize, bounds, random, duration, velocityX, velocityY, speed, lifetime);
        originX = bounds.centerX();
        originY = bounds.centerY();
        accelX = range / scale * 9.0f * random.nextFloat();
        accelY = range / scale * 9.0f * random.nextFloat();
        randomizeSpread();
         if(random.nextBoolean()){
             direction = -1;
         }
        if(random.nextBoolean()){
            dirY = -1;
        }
        // startTime falls between lifetime and lifetime plus 0.5.
        startTime= lifetime + random.nextFloat() * 0.5f;

     }

    @Override
    public void update(float timedelta) {
        if (timedelta >= startTime) {
            age = (speed * (timedelta - startTime));
            posX = originX +  (direction  * velocityX * accelX * age * 0.3f) ;
            posY = originY + ( dirY * velocityY * accelY * age * 0.3f) ;
            alpha = (duration - (timedelta - startTime))/(duration - startTime);
        } else {
            alpha = 0.0f;
            posX = originX;
            posY = originY;
            age=0;
        }
      }

    /**
     * Each call multiplies both velocities by fresh random factors in 0..1, so calling it again
     * only shrinks them further.
     */
    public void randomizeSpread() {
        velocityX *= random.nextFloat();
        velocityY *= random.nextFloat();
    }
 }
