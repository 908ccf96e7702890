package app.bridge;

import bridge.SpeechPlayer;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * An utterance event from the engine, run on the main thread. Kind 0 is done and 1 is an error.
 * Ids are the reply's utterance id, bare for the last spoken chunk, or "id:N" for chunk N; ids of
 * another utterance are ignored.
 */
public final class SpeechEvent implements Function0 {
    public final SpeechPlayer player;
    public final String utteranceId;
    public final int kind;

    public SpeechEvent(SpeechPlayer player, String utteranceId, int kind) {
        this.player = player;
        this.utteranceId = utteranceId;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        SpeechPlayer player = this.player;
        String current = player.currentUtterance;
        String id = utteranceId;
        if (current == null || id == null || !(id.equals(current) || id.startsWith(current + ":"))) {
            return Unit.INSTANCE;
        }
        if (kind == 1) {
            player.setError("Не удалось синтезировать речь");
            return Unit.INSTANCE;
        }
        if (!player.complexEffect) {
            // Only the last chunk carries the bare id, so its end is the end of the reply.
            if (id.equals(current)) {
                player.reset();
                player.completed = true;
            }
            return Unit.INSTANCE;
        }
        int index;
        try {
            index = Integer.parseInt(id.substring(current.length() + 1));
        } catch (RuntimeException malformed) {
            return Unit.INSTANCE;
        }
        int generation = player.generation.get();
        File file = new File(player.partsDir, "raw-" + index + ".wav");
        try {
            player.executor.execute(() -> player.runOnMain(new FileWriteTask(generation, index, player, file, current)));
        } catch (RejectedExecutionException busy) {
            new VoiceBusyNotice(generation, player).invoke();
        }
        return Unit.INSTANCE;
    }
}
