package app.bridge;

import app.check.Checks;
import app.core.VoidResult;
import app.function.Task;

import java.io.File;

/**
 * Hands a synthesized file to the controller. Results that arrive after a reset or a newer request
 * are discarded rather than played.
 */
public final class FileWriteTask implements Task {
    public final int generation;
    public final TtsController owner;
    public final String key;
    public final int requestId;
    public final File file;

    public FileWriteTask(int generation, int requestId, TtsController owner, File file, String key) {
        this.generation = generation;
        this.owner = owner;
        this.key = key;
        this.requestId = requestId;
        this.file = file;
    }

    @Override
    public final Object execute() {
        TtsController ttsController = this.owner;
        int current = ttsController.generation.get();
        File file = this.file;
        int generation = this.generation;
        // A file from an older generation or for a different utterance is deleted instead of
        // queued, so cancelled speech never plays.
        if (generation != current || !Checks.areEqual(ttsController.currentUtterance, this.key)) {
            file.delete();
            return VoidResult.INSTANCE;
        }
        Integer id = this.requestId;
        // Stored under its request id first, then playback advances for this generation.
        ttsController.pendingFiles.put(id, file);
        ttsController.playNext(generation);
        return VoidResult.INSTANCE;
    }
}
