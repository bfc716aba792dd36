package app.graphics2;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * DrawableCompat
 */
public final class DrawableCompat {


    /**
     * isAutoMirrored
     *
     * @param drawable drawable
     * @return boolean
     */
    public static boolean isAutoMirrored(@NonNull Drawable drawable) {
        // Every method here forwards straight to the Drawable method of the same name, with no
        // API-level check or wrapping.
        return drawable.isAutoMirrored();
    }

    /**
     * Specifies whether or not the Drawable should be automatically mirrored for Right-to-left
     * (RTL) languages.
     *
     * @param drawable drawable
     * @param mirrored Set to true if the Drawable should be mirrored, false if not.
     */
    public static void setAutoMirrored(@NonNull Drawable drawable, boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }


    /**
     * Specifies the hotspot's location within the drawable.
     *
     * @param drawable drawable
     * @param x The X coordinate of the center of the hotspot
     * @param y The Y coordinate of the center of the hotspot
     */
    public static void setHotspot(@NonNull Drawable drawable, float x, float y) {
        drawable.setHotspot(x, y);
    }

    /**
     * Sets the bounds to which the hotspot is constrained, if they should be
     * different from the drawable bounds.
     *
     * @param drawable drawable
     * @param left left
     * @param bottom bottom
     * @param right right
     * @param top top
     */
    public static void setHotspotBounds(@NonNull Drawable drawable, int left, int top, int right, int bottom) {
        // Arguments are passed in left, top, right, bottom order.
        drawable.setHotspotBounds(left, top, right, bottom);
    }

    /**
     * Specifies tint color for this drawable.
     *
     * @param drawable drawable
     * @param tint Color to use for tinting this drawable
     */
    public static void setTint(@NonNull Drawable drawable, int tint) {
        drawable.setTint(tint);
    }

    /**
     * Specifies tint color for this drawable as a color state list.
     *
     * @param drawable drawable
     * @param tint Color state list to use for tinting this drawable, or null to clear the tint
     */
    public static void setTintList(@NonNull Drawable drawable, @Nullable ColorStateList tint) {
        drawable.setTintList(tint);
    }

    /**
     * Specifies a tint blending mode for this drawable.
     *
     * @param drawable drawable
     * @param tintMode A Porter-Duff blending mode
     */
    public static void setTintMode(@NonNull Drawable drawable, @Nullable PorterDuff.Mode tintMode) {
        // tintMode may be null and is handed on as is.
        drawable.setTintMode(tintMode);
    }

    /**
     * unwrap
     *
     * @param drawable drawable
     * @return Drawable
     */
    @NonNull
    public static Drawable unwrap(@NonNull Drawable drawable) {
        // Returns the argument itself; nothing is unwrapped, so callers get back the same object
        // they passed in.
        return drawable;
    }


    /**
     * jumpToCurrentState
     *
     * @param drawable drawable
     */
    @Deprecated
    public static void jumpToCurrentState(@NonNull Drawable drawable) {
        // Forwards directly; the deprecation mark does not change behavior.
        drawable.jumpToCurrentState();
    }


}
