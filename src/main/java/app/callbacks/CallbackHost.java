package app.callbacks;

/**
 * Holder of the Callback type that callback implementations declare.
 */
public interface CallbackHost {

    /**
     * A callback with no methods of its own.
     */
    interface Callback {
    }
}
