package app.bridge;

import dev.ralvira.masterskaya_network.MainActivity;
import r0.j_2;

/**
 * Delivers a success value through the callback. All kinds behave alike, so kind changes nothing
 * about the reply.
 */
public final class ResultReplyRunnable implements Runnable {
	public final int kind;
	public final j_2 result;
	public final Object value;

	public ResultReplyRunnable(final j_2 result, final Object value, final int kind) {
		this.kind = kind;
		this.result = result;
		this.value = value;
	}

	@Override
	public final void run() {
		final j_2 result = this.result;
		final Object value = this.value;
		switch (kind) {
			case 0: {
				final int i = MainActivity.ZERO;
				result.c(value);
				return;
			}
			case 1: {
				final int i = MainActivity.ZERO;
				result.c(value);
				return;
			}
			default:
				result.c(value);
				return;
		}
	}
}
