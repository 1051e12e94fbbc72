/*
 * A Drawable that passes drawing, sizing, padding, state, level, alpha, color filter and tint
 * calls to one wrapped Drawable. It also acts as that drawable's callback, so the child's
 * invalidate and schedule requests reach this wrapper's own callback as if they were its own.
 * Tint, hotspot, auto-mirror and jumpToCurrentState calls go through DrawableHelper instead of the
 * child directly. The class is abstract though it declares no abstract method, so only subclasses
 * can be created.
 */
package drawing;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import compat.DrawableHelper;

public abstract class DrawableWrapper extends Drawable implements Drawable.Callback {
    private Drawable wrapped;

    public DrawableWrapper(Drawable drawable) {
        setWrapped(drawable);
    }

    public Drawable getWrapped() {
        return this.wrapped;
    }

    /**
     * The old child's callback is cleared so it stops invalidating this wrapper, and the new child
     * is attached. A null child is accepted, but the forwarding methods then dereference null.
     */
    public void setWrapped(Drawable drawable) {
        Drawable previous = this.wrapped;
        if (previous != null) {
            previous.setCallback(null);
        }
        this.wrapped = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
    }

    public void draw(Canvas canvas) {
        this.wrapped.draw(canvas);
    }

    public int getChangingConfigurations() {
        return this.wrapped.getChangingConfigurations();
    }

    public Drawable getCurrent() {
        return this.wrapped.getCurrent();
    }

    public int getIntrinsicHeight() {
        return this.wrapped.getIntrinsicHeight();
    }

    public int getIntrinsicWidth() {
        return this.wrapped.getIntrinsicWidth();
    }

    public int getMinimumHeight() {
        return this.wrapped.getMinimumHeight();
    }

    public int getMinimumWidth() {
        return this.wrapped.getMinimumWidth();
    }

    public int getOpacity() {
        return this.wrapped.getOpacity();
    }

    public boolean getPadding(Rect rect) {
        return this.wrapped.getPadding(rect);
    }

    public int[] getState() {
        return this.wrapped.getState();
    }

    public Region getTransparentRegion() {
        return this.wrapped.getTransparentRegion();
    }

    /**
     * Any invalidation from the child is reported as this wrapper's own, so whoever draws the
     * wrapper redraws it.
     */
    public void invalidateDrawable(Drawable drawable) {
        invalidateSelf();
    }

    public boolean isAutoMirrored() {
        return DrawableHelper.isAutoMirrored(this.wrapped);
    }

    public boolean isStateful() {
        return this.wrapped.isStateful();
    }

    public void jumpToCurrentState() {
        DrawableHelper.jumpToCurrentState(this.wrapped);
    }

    /**
     * Keeps the child's bounds equal to the wrapper's, which draw relies on to paint in the right
     * place.
     */
    protected void onBoundsChange(Rect rect) {
        this.wrapped.setBounds(rect);
    }

    /**
     * The returned value tells the caller whether the new level changed the child's appearance.
     */
    protected boolean onLevelChange(int level) {
        return this.wrapped.setLevel(level);
    }

    public void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
        // Child animation frames are scheduled under this wrapper, through its own callback.
        scheduleSelf(runnable, when);
    }

    public void setAlpha(int alpha) {
        this.wrapped.setAlpha(alpha);
    }

    public void setAutoMirrored(boolean mirrored) {
        DrawableHelper.setAutoMirrored(this.wrapped, mirrored);
    }

    public void setChangingConfigurations(int configs) {
        this.wrapped.setChangingConfigurations(configs);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.wrapped.setColorFilter(colorFilter);
    }

    public void setDither(boolean dither) {
        this.wrapped.setDither(dither);
    }

    public void setFilterBitmap(boolean filter) {
        this.wrapped.setFilterBitmap(filter);
    }

    public void setHotspot(float x, float y) {
        DrawableHelper.setHotspot(this.wrapped, x, y);
    }

    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableHelper.setHotspotBounds(this.wrapped, left, top, right, bottom);
    }

    public boolean setState(int[] stateSet) {
        return this.wrapped.setState(stateSet);
    }

    public void setTint(int tint) {
        DrawableHelper.setTint(this.wrapped, tint);
    }

    public void setTintList(ColorStateList colorStateList) {
        DrawableHelper.setTintList(this.wrapped, colorStateList);
    }

    public void setTintMode(PorterDuff.Mode mode) {
        DrawableHelper.setTintMode(this.wrapped, mode);
    }

    public boolean setVisible(boolean visible, boolean restart) {
        return super.setVisible(visible, restart) || this.wrapped.setVisible(visible, restart);
    }

    public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        unscheduleSelf(runnable);
    }
}
