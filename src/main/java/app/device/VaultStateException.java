/*
 * Unchecked exception type adding nothing beyond IllegalStateException.
 */
package app.device;

public final class VaultStateException extends IllegalStateException {}
