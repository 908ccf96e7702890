/*
 * Handles a progress or data map. Kind 0 copies download progress into the MainActivity's
 * downloadedBytes and phase fields. Other kinds store the map as the ActivityExecutor's cache.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import dev.ralvira.masterskaya_network.MainActivity;

import java.util.Map;

public final class ProgressMapHandler implements Function1<Map<String, Object>, Unit> {
	public final int kind;
	public final Object target;

	public ProgressMapHandler(final int kind, final Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final Unit invoke(final Map<String, Object> p) {
		switch (kind) {
			case 0: {
				final MainActivity act = (MainActivity) target;
				final Map progress = (Map) p;
				Intrinsics.checkNotNullParameter(progress, "progress");
				final Object downloadedValue = progress.get("downloaded");
				// Only a Long counts. An Integer or a missing value leaves downloadedBytes at 0.
				final Long downloaded = downloadedValue instanceof Long ? (Long) downloadedValue : null;
				act.downloadedBytes = downloaded==null ? 0L : downloaded;
				final Object phaseValue = progress.get("phase");
				final String ph = phaseValue instanceof String ? (String) phaseValue : null;
				// A missing or non-String phase falls back to downloading.
				if (ph==null) {
					act.phase = "downloading";
				} else {
					act.phase = ph;
				}
				return Unit.INSTANCE;
			}
			default: {
				final ActivityExecutor holder = (ActivityExecutor) target;
				final Map map = (Map) p;
				Intrinsics.checkNotNullParameter(map, "it");
				// The cache field now refers to this same map object, replacing the previous one.
				holder.cache = map;
				return Unit.INSTANCE;
			}
		}
	}
}
