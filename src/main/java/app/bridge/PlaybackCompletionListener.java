/*
 * Advances a SpeechPlayer's queue when one clip finishes, but only if the player is still on the
 * generation this listener was created for and still holds this MediaPlayer.
 */
package app.bridge;

import bridge.SpeechPlayer;
import android.media.MediaPlayer;

import java.io.File;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final int generation;
    public final SpeechPlayer player;
    public final File file;

    public PlaybackCompletionListener(int generation, SpeechPlayer speechPlayer, File file) {
        this.generation = generation;
        player = speechPlayer;
        this.file = file;
    }

    @Override public final void onCompletion(MediaPlayer mediaPlayer) {
        SpeechPlayer speechPlayer = player;
        int current = speechPlayer.generation.get();
        int expected = generation;
        // A stale callback from a stopped or replaced run does nothing, so it cannot delete
        // another run's file or skip a queue entry.
        if (expected == current && speechPlayer.player == mediaPlayer) {
            mediaPlayer.release();
            speechPlayer.player = null;
            file.delete();
            speechPlayer.nextToPlay++;
            speechPlayer.playNext(expected);
        }
    }

}
