/*
 * Drawable that shows one child at a time from a list kept in a ContainerState. selectDrawable
 * swaps the shown child: it hides the old one and brings the new one up to this drawable's alpha,
 * color filter, visibility, state, level and bounds. Later changes to any of these reach only the
 * shown child. Invalidate and schedule requests from children go up to this drawable's own
 * callback only when they come from the shown child.
 */
package drawing;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable holding a list of children in its constant state and drawing the one selected with
 * selectDrawable. Alpha and color filter are passed on to the selected child, and its invalidate
 * and schedule callbacks are passed on as this drawable's own.
 */
abstract class ContainerBase extends Drawable implements Drawable.Callback {
    private ContainerState containerState;
    private Drawable current;
    /**
     * -1 means no child is shown; this index is always kept in step with current.
     */
    private int currentIndex = -1;
    private int alpha = 0xFF;
    /**
     * Becomes true at the first setAlpha call. A newly shown child is given the alpha only after
     * that; until then it keeps its own.
     */
    private boolean hasAlpha;
    private ColorFilter colorFilter;
    /**
     * Becomes true on any setColorFilter call, even one with null. A cleared filter is therefore
     * also passed on to each child shown afterwards.
     */
    private boolean hasColorFilter;
    /**
     * Once true, every child shown is mutated before its alpha or filter is set.
     */
    private boolean mutated;

    public void draw(Canvas canvas) {
        if (this.current != null) {
            this.current.draw(canvas);
        }
    }

    public void setAlpha(int alpha) {
        // After the first call, an alpha equal to the stored one is not passed on again.
        if (!this.hasAlpha || this.alpha != alpha) {
            this.hasAlpha = true;
            this.alpha = alpha;
            if (this.current != null) {
                this.current.setAlpha(alpha);
            }
        }
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.hasColorFilter = true;
        // The filters are compared by identity, so only a different instance is passed to the
        // child.
        if (this.colorFilter != colorFilter) {
            this.colorFilter = colorFilter;
            if (this.current != null) {
                this.current.setColorFilter(colorFilter);
            }
        }
    }

    public int getOpacity() {
        // With no child shown, or a hidden one, nothing is drawn and the drawable reports
        // TRANSPARENT.
        if (this.current == null || !this.current.isVisible()) {
            return PixelFormat.TRANSPARENT;
        }
        return this.current.getOpacity();
    }

    protected void onBoundsChange(Rect bounds) {
        if (this.current != null) {
            this.current.setBounds(bounds);
        }
    }

    protected boolean onStateChange(int[] state) {
        if (this.current != null) {
            return this.current.setState(state);
        }
        return false;
    }

    protected boolean onLevelChange(int level) {
        if (this.current != null) {
            return this.current.setLevel(level);
        }
        return false;
    }

    /**
     * Makes the child at index the drawn one; an index outside the children draws nothing.
     * Returns false when that child is already selected.
     */
    boolean selectDrawable(int index) {
        // Selecting the current index again changes nothing and skips the invalidation.
        if (index == this.currentIndex) {
            return false;
        }
        if (this.current != null) {
            // The old child is hidden without restarting it, so its animation is not reset.
            this.current.setVisible(false, false);
        }
        // Any index outside 0 to count-1, such as -1 or count itself, leaves no child shown.
        if (index >= 0 && index < this.containerState.count) {
            this.current = this.containerState.children[index];
            this.currentIndex = index;
            prepareForDisplay(this.current);
        } else {
            this.current = null;
            this.currentIndex = -1;
        }
        invalidateSelf();
        return true;
    }

    private void prepareForDisplay(Drawable drawable) {
        // Mutating first keeps the alpha and filter set below out of the constant state that other
        // copies share.
        if (this.mutated) {
            drawable.mutate();
        }
        if (this.hasAlpha) {
            drawable.setAlpha(this.alpha);
        }
        if (this.hasColorFilter) {
            drawable.setColorFilter(this.colorFilter);
        }
        // Restart is true here, so an animated child starts over each time it is shown.
        drawable.setVisible(isVisible(), true);
        drawable.setState(getState());
        drawable.setLevel(getLevel());
        drawable.setBounds(getBounds());
    }

    public void invalidateDrawable(Drawable who) {
        // Only the shown child may ask for a redraw; requests from hidden children are dropped.
        if (who == this.current && getCallback() != null) {
            getCallback().invalidateDrawable(this);
        }
    }

    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (who == this.current && getCallback() != null) {
            getCallback().scheduleDrawable(this, what, when);
        }
    }

    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (who == this.current && getCallback() != null) {
            getCallback().unscheduleDrawable(this, what);
        }
    }

    public void applyTheme(Resources.Theme theme) {
        this.containerState.applyTheme(theme);
    }

    /**
     * Mutates every child once, so their state is no longer shared with other copies.
     */
    public Drawable mutate() {
        // The children are mutated only when super.mutate() returns this drawable. The flag stops
        // a second pass over them.
        if (!this.mutated && super.mutate() == this) {
            for (int i = 0; i < this.containerState.count; i++) {
                this.containerState.children[i].mutate();
            }
            this.mutated = true;
        }
        return this;
    }

    protected void setConstantState(ContainerState containerState) {
        this.containerState = containerState;
        // The selected index survives a new state only when that state holds it. Index 3 with a
        // new count of 2 falls back to no child.
        if (this.currentIndex >= 0 && this.currentIndex < containerState.count) {
            this.current = containerState.children[this.currentIndex];
            prepareForDisplay(this.current);
        } else {
            this.current = null;
            this.currentIndex = -1;
        }
    }

    /**
     * The children of a container. A copy takes new instances of the source's children from their
     * constant states, made for the given resources.
     */
    abstract static class ContainerState extends Drawable.ConstantState {
        /**
         * Set as the callback of every child, both on copying and in addChild.
         */
        final ContainerBase owner;
        Drawable[] children;
        /**
         * The number of children in use. Slots from count up to the array's length are spare
         * capacity.
         */
        int count;

        ContainerState(ContainerState orig, ContainerBase owner, Resources res) {
            this.owner = owner;
            if (orig != null) {
                // The copy keeps the source's capacity, not just its count, and every child is a
                // new instance.
                this.children = new Drawable[orig.children.length];
                this.count = orig.count;
                for (int i = 0; i < orig.count; i++) {
                    ConstantState state = orig.children[i].getConstantState();
                    // When res is null, the children are made without resources.
                    Drawable child = res != null ? state.newDrawable(res) : state.newDrawable();
                    child.setCallback(owner);
                    this.children[i] = child;
                }
            } else {
                // A new state starts with room for ten children and none in use.
                this.children = new Drawable[10];
            }
        }

        int getCapacity() {
            return this.children.length;
        }

        int getChildCount() {
            return this.count;
        }

        /**
         * Appends a hidden child owned by this container and returns its index.
         */
        int addChild(Drawable drawable) {
            int index = this.count;
            // A full array grows by ten: adding at count 10 with capacity 10 grows it to 20.
            if (index >= this.children.length) {
                growArray(index, index + 10);
            }
            // The child is mutated, hidden and given this owner's callback before it is stored,
            // and it stays hidden until selectDrawable shows it.
            drawable.mutate();
            drawable.setVisible(false, true);
            drawable.setCallback(this.owner);
            this.children[index] = drawable;
            this.count++;
            return index;
        }

        public void growArray(int oldSize, int newSize) {
            Drawable[] grown = new Drawable[newSize];
            // Only the first oldSize entries are copied, so newSize must be at least oldSize.
            System.arraycopy(this.children, 0, grown, 0, oldSize);
            this.children = grown;
        }

        void applyTheme(Resources.Theme theme) {
            for (int i = 0; i < this.count; i++) {
                // Children that cannot take a theme are skipped.
                if (this.children[i].canApplyTheme()) {
                    this.children[i].applyTheme(theme);
                }
            }
        }
    }
}
