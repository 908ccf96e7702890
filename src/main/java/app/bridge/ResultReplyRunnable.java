/*
 * Delivers a stored value to a ResultCallback as a success. Every kind does the same thing.
 * ChannelCallRunnable posts it with kind 1 on the UI thread.
 */
package app.bridge;

import r0.ResultCallback;

public final class ResultReplyRunnable implements Runnable {
	public final int kind;
	public final ResultCallback result;
	public final Object value;

	public ResultReplyRunnable(final ResultCallback result, final Object value, final int kind) {
		this.kind = kind;
		this.result = result;
		this.value = value;
	}

	@Override
	public final void run() {
		final ResultCallback result = this.result;
		final Object value = this.value;
		switch (kind) {
			case 0: {
				result.success(value);
				return;
			}
			case 1: {
				result.success(value);
				return;
			}
			default:
				result.success(value);
				return;
		}
	}
}
