/*
 * Marker subtype of IllegalStateException, adding no fields or behaviour.
 */
package app.bridge;

public final class ActionStateException extends IllegalStateException {
}
