/*
 * Base for container drawables that choose a child by view state. StateListState keeps one state
 * set per child in an array, filled at the index ContainerBase's addChild returns and grown
 * together with its arrays. extractStateSet turns an XML item's attributes into such a set, and
 * indexOfStateSet finds the first child whose set matches a given state. Subclasses decide in
 * onStateChange which child to show, and mutate calls the abstract StateListState.mutate once so
 * the subclass can make that state its own.
 */
package drawing;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

abstract class StateDrawable extends ContainerBase {
    private boolean mutated;
    private StateListState stateList;

    abstract static class StateListState extends ContainerBase.ContainerState {
        int[][] stateSets;

        StateListState(StateListState stateListState, StateDrawable stateDrawable, Resources resources) {
            super(stateListState, stateDrawable, resources);
            if (stateListState != null) {
                // A state copied from another one refers to the same stateSets array object.
                this.stateSets = stateListState.stateSets;
            } else {
                this.stateSets = new int[getCapacity()][];
            }
        }

        int addStateSet(int[] stateSet, Drawable drawable) {
            int index = addChild(drawable);
            // The index from addChild is reused so a child and its state set share a slot.
            this.stateSets[index] = stateSet;
            return index;
        }

        int indexOfStateSet(int[] stateSet) {
            int[][] stateSets = this.stateSets;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                // The first match wins. An empty state set matches any state, so it shadows every
                // entry placed after it.
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        public void growArray(int oldSize, int newSize) {
            // The parent arrays grow first, then old entries are copied into the new array and the
            // new slots stay null.
            super.growArray(oldSize, newSize);
            int[][] grown = new int[newSize][];
            System.arraycopy(this.stateSets, 0, grown, 0, oldSize);
            this.stateSets = grown;
        }

        abstract void mutate();
    }

    StateDrawable(StateListState stateListState) {
        if (stateListState != null) {
            setConstantState(stateListState);
        }
    }

    public void applyTheme(Resources.Theme theme) {
        super.applyTheme(theme);
        // State selection runs again after the theme is applied.
        onStateChange(getState());
    }

    protected void setConstantState(ContainerBase.ContainerState containerState) {
        super.setConstantState(containerState);
        if (containerState instanceof StateListState) {
            // The typed reference is updated only for StateListState instances, and mutate uses
            // it.
            this.stateList = (StateListState) containerState;
        }
    }

    protected abstract boolean onStateChange(int[] stateSet);

    // Attributes set to false are stored as negated ids.
    int[] extractStateSet(AttributeSet attributeSet) {
        int attributeCount = attributeSet.getAttributeCount();
        int[] states = new int[attributeCount];
        int count = 0;
        for (int i = 0; i < attributeCount; i++) {
            int attributeNameResource = attributeSet.getAttributeNameResource(i);
            // Attributes without a resource id, and android:id and android:drawable, describe the
            // item rather than a state, so they are skipped. Example: state_pressed true and
            // state_enabled false give [pressed, -enabled].
            if (!(attributeNameResource == 0 || attributeNameResource == android.R.attr.id || attributeNameResource == android.R.attr.drawable)) {
                int next = count + 1;
                if (!attributeSet.getAttributeBooleanValue(i, false)) {
                    attributeNameResource = -attributeNameResource;
                }
                states[count] = attributeNameResource;
                count = next;
            }
        }
        // The array is cut to the number of state entries actually written.
        return StateSet.trimStateSet(states, count);
    }

    public Drawable mutate() {
        // The list state is mutated only the first time, and only if the parent's mutate returned
        // this drawable.
        if (!this.mutated && super.mutate() == this) {
            this.stateList.mutate();
            this.mutated = true;
        }
        return this;
    }
}
