package app.bridge;

import app.core.VoidResult;
import app.function.Task;

public final class VoiceBusyNotice implements Task {
    public final int generation;
    public final TtsController owner;

    public VoiceBusyNotice(int generation, TtsController owner) {
        this.generation = generation;
        this.owner = owner;
    }

    @Override
    public final Object execute() {
        TtsController ttsController = this.owner;
        int current = ttsController.generation.get();
        // The error is shown only if no reset or new request has bumped the generation since this
        // notice was created.
        if (this.generation == current) {
            ttsController.setError("Обработка голоса недоступна. Выключите эффект или повторите.");
        }
        return VoidResult.INSTANCE;
    }
}
