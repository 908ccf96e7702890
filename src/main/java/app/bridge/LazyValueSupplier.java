package app.bridge;

import J0.a_2;
import dev.ralvira.masterskaya_network.MainActivity;
import z0.g_2;

/**
 * Kind 0 builds a new ActivityDelegate on every call. Any other kind resets the TtsController as a
 * side effect.
 */
public final class LazyValueSupplier implements a_2 {
	public final int kind;
	public final Object target;

	public LazyValueSupplier(final int kind, final Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final Object a() {
		switch (kind) {
			case 0: {
				final MainActivity act = (MainActivity) target;
				final int i = MainActivity.ZERO;
				return new ActivityDelegate(act);
			}
			default: {
				final TtsController tts = (TtsController) target;
				tts.reset();
				return g_2.a;
			}
		}
	}
}
