/*
 * Callback host implementation that adds no members of its own.
 */
package app.glue;

import app.callbacks.CallbackHost;

public final class EmptyCallbacks implements CallbackHost.Callback {
}
