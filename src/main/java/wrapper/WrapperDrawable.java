/*
 * Wraps another Drawable and forwards nearly every Drawable call to it, so the wrapper draws,
 * sizes, tints and takes state as the wrapped one does. setWrapped makes the wrapper the wrapped
 * drawable's callback, so invalidate and schedule requests coming from it are re-raised through
 * the wrapper's own callback. Most methods dereference wrapped with no null check, so a drawable
 * must be set before they are called.
 */
package wrapper;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import app.graphics2.DrawableCompat;

/**
 * 重构模式wrapper，将base drawable用作包裹装饰物
 * */
public class WrapperDrawable extends Drawable implements Drawable.Callback {

    /**
     * The decorated drawable; while held, its callback points back at this wrapper.
     */
    private Drawable wrapped;

    public WrapperDrawable(final Drawable drawable) {

        setWrapped(drawable);
    }

    public Drawable getWrapped() {
        return wrapped;
    }

    /**
     * Detaches the previous drawable's callback first so it no longer invalidates this wrapper;
     * passing null leaves nothing attached.
     */
    public void setWrapped(Drawable wrapped) {
        if (this.wrapped != null) {
            this.wrapped.setCallback(null);
        }
        this.wrapped = wrapped;
        if (this.wrapped != null) {
            this.wrapped.setCallback(this);
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        wrapped.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return wrapped.getChangingConfigurations();
    }

    @Override
    public Drawable getCurrent() {
        return wrapped.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return wrapped.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return wrapped.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return wrapped.getOpacity();
    }

    @Override
    public boolean getPadding(final Rect padding) {
        return wrapped.getPadding(padding);
    }

    @Override
    public int[] getState() {
        return wrapped.getState();
    }

    @Override
    public Region getTransparentRegion() {
        return wrapped.getTransparentRegion();
    }

    @Override
    public void invalidateDrawable(final Drawable who) {
        // Ignores which drawable asked: any invalidation from the wrapped one becomes an
        // invalidation of this wrapper, reaching whatever hosts it.
        invalidateSelf();
    }

    @Override
    public boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(wrapped);
    }

    @Override
    public boolean isStateful() {
        return wrapped.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        DrawableCompat.jumpToCurrentState(wrapped);
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        // Bounds are pushed down on each change so the wrapped drawable fills the same rectangle;
        // draw adds no offset of its own.
        wrapped.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(final int level) {
        // Returns the wrapped drawable's answer, so the caller redraws only when the level change
        // altered the wrapped look.
        return wrapped.setLevel(level);
    }

    @Override
    public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
        // Frames scheduled by the wrapped drawable are posted under the wrapper, so its animations
        // keep running through the wrapper's host.
        scheduleSelf(what, when);
    }

    @Override
    public void setAlpha(final int alpha) {
        // Alpha, filter and dither settings live only in the wrapped drawable; the wrapper stores
        // no copy.
        wrapped.setAlpha(alpha);
    }

    @Override
    public void setAutoMirrored(final boolean mirrored) {
        DrawableCompat.setAutoMirrored(wrapped, mirrored);
    }

    @Override
    public void setChangingConfigurations(final int configs) {
        wrapped.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        wrapped.setColorFilter(cf);
    }

    @Override
    public void setDither(final boolean dither) {
        wrapped.setDither(dither);
    }

    @Override
    public void setFilterBitmap(final boolean filter) {
        wrapped.setFilterBitmap(filter);
    }

    @Override
    public void setHotspot(final float x, final float y) {
        DrawableCompat.setHotspot(wrapped, x, y);
    }

    @Override
    public void setHotspotBounds(final int left, final int top, final int right, final int bottom) {
        DrawableCompat.setHotspotBounds(wrapped, left, top, right, bottom);
    }

    @Override
    public boolean setState(final int[] stateSet) {
        // State goes straight to wrapped, so getState and isStateful report the wrapped drawable's
        // state rather than the wrapper's own.
        return wrapped.setState(stateSet);
    }

    @Override
    public void setTint(final int tintColor) {
        DrawableCompat.setTint(wrapped, tintColor);
    }

    @Override
    public void setTintList(final ColorStateList tint) {
        DrawableCompat.setTintList(wrapped, tint);
    }

    @Override
    public void setTintMode(final PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(wrapped, tintMode);
    }

    @Override
    public boolean setVisible(final boolean visible, final boolean restart) {
        // The non-short-circuit | makes sure the wrapped drawable is always updated, even when the
        // wrapper's own visibility changed; the result is true if either one changed.
        return super.setVisible(visible, restart) | wrapped.setVisible(visible, restart);
    }

    @Override
    public void unscheduleDrawable(final Drawable who, final Runnable what) {
        // Mirrors scheduleDrawable: the callback is removed under the wrapper, where it was
        // posted.
        unscheduleSelf(what);
    }
}
