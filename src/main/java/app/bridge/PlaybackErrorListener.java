/*
 * Reports a playback failure message to the SpeechPlayer only when the error belongs to its
 * current generation.
 */
package app.bridge;

import bridge.SpeechPlayer;
import android.media.MediaPlayer;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {

    public final int generation;
    public final SpeechPlayer player;

    public PlaybackErrorListener(int generation, SpeechPlayer speechPlayer) {
        this.generation = generation;
        player = speechPlayer;
    }

    @Override public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        SpeechPlayer speechPlayer = player;
        if (generation == speechPlayer.generation.get()) {
            speechPlayer.setError("Не удалось воспроизвести обработанный голос");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }

}
