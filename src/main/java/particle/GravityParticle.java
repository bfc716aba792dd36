/*
 * Jitters until lifetime, then, from startTime on, follows constant-acceleration motion from its
 * origin while fading. The constructor adjusts the default accelerations using drag, gravityScale
 * and particleSize. It also delays the start by the time argument beyond lifetime.
 */
package particle;

import android.graphics.Rect;

import java.security.SecureRandom;

public class GravityParticle extends Particle {

    public GravityParticle(int color, int particleSize, Rect bounds, SecureRandom random, float duration, float velocityX, float velocityY, float time, int speed, float lifetime) {
        super(color, particleSize, bounds, random, duration, velocityX, velocityY, speed, lifetime);
         if(random.nextBoolean()){
            direction = -1;
         }
        this.bounds = bounds;
        accelX = accelX - ((((drag * particleSize) / accelX) + 1.0f) * particleSize * drag);
        accelY = (accelY * particleSize) - (((particleSize - 1) * 2.5f / (particleSize * particleSize)) - 1.0f) * particleSize * particleSize * gravityScale;
        startTime = lifetime + time;
    }

    @Override
    public void update(float timedelta) {
        if (!this.advance(timedelta)) {
            if (timedelta >= startTime) {
                age = (speed * (timedelta - startTime));
                posX = originX + velocityX * age + 0.5f * accelX * age * age;
                posY = originY + velocityY * age + 0.5f * accelY * age * age;
                // Alpha drops linearly and reaches zero at timedelta equal to duration plus
                // startTime. For example, with duration 2 and startTime 0.5, timedelta 1 gives
                // 1.5/1.5 = 1 and timedelta 2.5 gives 0.
                alpha = (duration - (timedelta - startTime))/(duration - startTime);
             } else {
                alpha = 1.0f;
                posX = originX;
                posY = originY;
                age=0;
            }

        }
    }
}
