/*
 * Turns a speed, with negatives set to 100 and values above 1000 capped at 1000, and a frequency
 * into the factor Emitter.update reads.
 */
package particles;

class Speed {
    float factor;
    float offsetX;
    float offsetY;

    void setSpeed(float speed, int frequency) {
        if (speed < 0) {
            speed = 100;
        } else if (speed > 1000) {
            speed = 1000;
        }

        factor = 65000 / speed * frequency / 1000;
    }
}
