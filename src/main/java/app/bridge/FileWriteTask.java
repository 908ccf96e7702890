/*
 * Accepts a synthesized audio file for SpeechPlayer only if it still belongs to the current
 * request. The captured generation must equal the player's counter, and the key must equal
 * currentUtterance. A stale file is deleted. A current file is stored in pendingFiles under
 * requestId, and playNext is called for that generation.
 */
package app.bridge;

import bridge.SpeechPlayer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class FileWriteTask implements Function0 {
    public final int generation;
    public final SpeechPlayer owner;
    public final String key;
    public final int requestId;
    public final File file;

    public FileWriteTask(int generation, int requestId, SpeechPlayer owner, File file, String key) {
        this.generation = generation;
        this.owner = owner;
        this.key = key;
        this.requestId = requestId;
        this.file = file;
    }

    @Override
    public final Object invoke() {
        SpeechPlayer ttsController = this.owner;
        int current = ttsController.generation.get();
        File file = this.file;
        int generation = this.generation;
        // For example, a task created with generation 4 finds the counter at 5 after playback
        // moved on, so its file is deleted instead of queued.
        if (generation != current || !Intrinsics.areEqual(ttsController.currentUtterance, this.key)) {
            file.delete();
            return Unit.INSTANCE;
        }
        Integer id = this.requestId;
        ttsController.pendingFiles.put(id, file);
        ttsController.playNext(generation);
        return Unit.INSTANCE;
    }
}
