/*
 * A Function1 that maps one element to text. Kind 4 reads a ZipEntry. Every other kind formats a
 * Byte in the same way, so the kind only matters when it equals 4.
 */
package app.bridge;

import kotlin.jvm.functions.Function1;

import java.util.Arrays;
import java.util.zip.ZipEntry;

public final class ElementFormatter implements Function1 {
	public final int kind;

	public ElementFormatter(final int kind) {
		this.kind = kind;
	}

	// Formats a byte as two hex digits; kind 4 gives a zip entry's name
	@Override
	public final Object invoke(final Object p) {
		switch (kind) {
			case 0: {
				final Byte b = ( (
				Byte) p);
				// Unboxing here throws NullPointerException for a null element before any
				// formatting happens.
				b.byteValue();
				// %02x on a Byte prints two lowercase hex digits and treats negative values as
				// unsigned, so 10 gives 0a and -1 gives ff.
				return String.format("%02x", Arrays.copyOf(
				(new Object[] {b}), 1));
			}
			case 1: {
				final Byte b = ( (
				Byte) p);
				b.byteValue();
				return String.format("%02x", Arrays.copyOf(
				(new Object[] {b}), 1));
			}
			case 2: {
				final Byte b = ( (
				Byte) p);
				b.byteValue();
				return String.format("%02x", Arrays.copyOf(
				(new Object[] {b}), 1));
			}
			case 3: {
				final Byte b = ( (
				Byte) p);
				b.byteValue();
				return String.format("%02x", Arrays.copyOf(
				(new Object[] {b}), 1));
			}
			case 4:
				// An argument that is not a ZipEntry fails this cast with ClassCastException.
				final ZipEntry entry = ( (
				ZipEntry) p);
				return entry.getName();
			case 5: {
				final Byte b = ( (
				Byte) p);
				b.byteValue();
				return String.format("%02x", Arrays.copyOf(
				(new Object[] {b}), 1));
			}
			default: {
				final Byte b = ( (
				Byte) p);
				b.byteValue();
				return String.format("%02x", Arrays.copyOf(
				(new Object[] {b}), 1));
			}
		}
	}
}
