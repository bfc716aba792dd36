/*
 * Drawable that paints nothing: draw, setAlpha and setColorFilter are empty, and getOpacity
 * reports PixelFormat.UNKNOWN.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;

public class EmptyDrawable extends DrawableBase {

    @Override
    public void draw(Canvas canvas) {
    }

    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter colorFilter) {
    }

    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
