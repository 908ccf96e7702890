/*
 * Delivers a stored string to a ResultCallback as a success. All three kind branches behave the
 * same, so the kind value does not change the outcome.
 */
package app.bridge;

import r0.ResultCallback;

public final class StringReplyRunnable implements Runnable {
	public final int kind;
	public final ResultCallback result;
	public final String text;

	public StringReplyRunnable(final ResultCallback result, final String text, final int kind) {
		this.kind = kind;
		this.result = result;
		this.text = text;
	}

	@Override
	public final void run() {
		final String text = this.text;
		final ResultCallback result = this.result;
		switch (kind) {
			case 0: {
				result.success(text);
				return;
			}
			case 1: {
				result.success(text);
				return;
			}
			default:
				result.success(text);
				return;
		}
	}
}
