package app.bridge;

import bridge.SpeechPlayer;
import dev.ralvira.masterskaya_network.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0 builds a new VerifiedDownloader on every call. Any other kind resets the SpeechPlayer as a
 * side effect.
 */
public final class LazyValueSupplier implements Function0 {
	public final int kind;
	public final Object target;

	public LazyValueSupplier(final int kind, final Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final Object invoke() {
		switch (kind) {
			case 0: {
				final MainActivity act = (MainActivity) target;
				return new VerifiedDownloader(act);
			}
			default: {
				final SpeechPlayer tts = (SpeechPlayer) target;
				tts.reset();
				return Unit.INSTANCE;
			}
		}
	}
}
