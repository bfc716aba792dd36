package app.drawable;

import android.graphics.drawable.Drawable;

// Package-private abstract drawable base used by EmptyDrawable.
abstract class DrawableBase extends Drawable {
}
