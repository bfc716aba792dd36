package particles;

import android.graphics.Matrix;

/**
 * A plain holder of one particle's angle, scales, pivot, velocity and position. Each instance gets
 * its own mutable Matrix.
 */
class ViewTransform {
    int angle;
    float drawnScale;
    Matrix matrix = new Matrix();
    float pivotX;
    float pivotY;
    float velocityX;
    float velocityY;
    int rotationSpeed;
    float baseScale;
    float x;
    float y;

}
