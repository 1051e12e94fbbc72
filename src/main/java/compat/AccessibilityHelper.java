/*
 * Wraps a caller's listener in an adapter and registers or unregisters it with the system
 * accessibility manager, but only on API level 19 and above. Below that level, or when the
 * listener is null, both methods return false and never call the manager. Removal builds a fresh
 * adapter, so it relies on the adapter's equals and hashCode, which both defer to the wrapped
 * listener, to match the adapter added earlier.
 */
package compat;

import android.os.Build;
import android.view.accessibility.AccessibilityManager;

public abstract class AccessibilityHelper {
    public static boolean addTouchExplorationListener(AccessibilityManager manager, final TouchExplorationListener listener) {
        // The touch exploration state-change listener type exists only from API level 19.
        if (Build.VERSION.SDK_INT >= 19) {
            if (listener == null) {
                return false;
            }
            return manager.addTouchExplorationStateChangeListener(
                    new TouchExplorationListenerAdapter(listener));
        }
        return false;
    }

    public static boolean removeTouchExplorationListener(AccessibilityManager manager, final TouchExplorationListener listener) {
        if (Build.VERSION.SDK_INT >= 19) {
            if (listener == null) {
                return false;
            }
            return manager.removeTouchExplorationStateChangeListener(
                    new TouchExplorationListenerAdapter(listener));
        }
        return false;
    }

    /**
     * Listener to be notified when the touch exploration state of the system changes.
     */
    public interface TouchExplorationListener {
        /**
         * Called when touch exploration is enabled or disabled.
         */
        void onTouchExplorationStateChanged(boolean enabled);
    }

    /**
     * An adapter which holds a TouchExplorationListener.
     */
    private static class TouchExplorationListenerAdapter
            implements AccessibilityManager.TouchExplorationStateChangeListener {
        final TouchExplorationListener listener;

        TouchExplorationListenerAdapter(TouchExplorationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTouchExplorationStateChanged(boolean enabled) {
            listener.onTouchExplorationStateChanged(enabled);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TouchExplorationListenerAdapter that = (TouchExplorationListenerAdapter) o;

            // Two adapters count as equal whenever they wrap equal listeners, so a new adapter can
            // stand for the registered one.
            return listener.equals(that.listener);

        }

        @Override
        public int hashCode() {
            // Kept consistent with equals so hash-based lookups find the earlier adapter.
            return listener.hashCode();
        }
    }

}
