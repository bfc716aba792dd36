package particles;

import android.graphics.Matrix;

/**
 * A plain holder of grid size, dimensions, pivot, rotation, scale and position. Each instance gets
 * its own mutable Matrix.
 */
class ViewTransform {
    int columns;
    float height;
    Matrix matrix = new Matrix();
    float pivotX;
    float pivotY;
    float rotation;
    float scale;
    int rows;
    float width;
    float x;
    float y;

}
