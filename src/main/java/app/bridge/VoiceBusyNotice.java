/*
 * Deferred action that sets an error on SpeechPlayer only if the player's generation counter still
 * equals the value captured when the notice was created.
 */
package app.bridge;

import bridge.SpeechPlayer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class VoiceBusyNotice implements Function0 {
    public final int generation;
    public final SpeechPlayer owner;

    public VoiceBusyNotice(int generation, SpeechPlayer owner) {
        this.generation = generation;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        SpeechPlayer ttsController = this.owner;
        int current = ttsController.generation.get();
        // For example, a notice created at generation 3 does nothing if the counter has since
        // moved to 4.
        if (this.generation == current) {
            ttsController.setError("Обработка голоса недоступна. Выключите эффект или повторите.");
        }
        return Unit.INSTANCE;
    }
}
