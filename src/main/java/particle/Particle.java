/*
 * Base particle holding the shared motion state that subclasses read and overwrite: origin,
 * position, alpha, age, velocities, accelerations and timing. The constructor sets scale to the
 * particle size and draws a random range from the bounds. Most subclasses' update calls advance
 * first, which jitters the particle near its origin until lifetime and then hands control to their
 * own motion.
 */
package particle;

import android.graphics.Rect;

import java.security.SecureRandom;

public class Particle {

    public int color;
    public float range;
    public int speed;
    public float lifetime;
    public float startTime;
    public float posX;
    public float posY;
    public float scale;
    public float alpha;
    public float originX;
    public float originY;
    public Rect bounds;
    public float age;
    public float drag=0.005f;
    public int direction = 1;
    public float gravityScale = 0.01f;
    public float accelX=0.03f;
    public float accelY=0.03f;
    public float velocityX;
    public float velocityY;
    public float duration;
    public SecureRandom random;

     public Particle( int color, int particleSize, Rect bounds, SecureRandom random, float duration, float velocityX, float velocityY, int speed, float lifetime) {
        this.color = color;
        this.speed = speed;
        // Subclasses use duration as the time at which alpha reaches zero.
        this.duration = duration;
        this.lifetime = lifetime;
        this.bounds = bounds;
        alpha = 1f;
        scale = particleSize;
        range = randomRange(bounds, scale, random);
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.random = random;
    }

    public static float randomRange(Rect bounds, float absScale, SecureRandom random) {
        // Aspect ratio times a random value in 0..1, plus the scale: bounds 200x100 with scale 4
        // give a value from 4 up to just under 6.
        return  (((float) bounds.width() / (float) bounds.height()) * random.nextFloat())  + absScale ;
    }

    public void update(float timedelta) {
    }

    /**
     * Jitters the particle around its origin until the lifetime has passed.
     * Returns true while still jittering, false once the lifetime is reached.
     */
    public boolean advance(float time) {
        if (time >= this.lifetime) {
            return false;
        }
        age += 1.0f;
        // Because age is incremented first, age % 5 steps 1, 2, 3, 4, 0. Both offsets therefore go
        // -0.2, -0.4, -0.6, -0.8, 0 times scale and repeat every five calls. Here age counts
        // calls, not time.
        posX = originX + (age % 5.0f * -1.0f * scale * 0.2f);
        posY = originY + (age % 5.0f * -1.0f * scale * 0.2f);
        alpha = 1.0f;
        return true;
    }
}
