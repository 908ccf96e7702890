/*
 * On any audio-focus loss (every loss code is negative), posts a LazyValueSupplier built with 1
 * and the player through player.runOnMain.
 */
package app.bridge;

import bridge.SpeechPlayer;
import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public final SpeechPlayer player;

    public AudioFocusListener(SpeechPlayer player) {
        this.player = player;
    }

    @Override public final void onAudioFocusChange(int focusChange) {
        if (focusChange < 0) player.runOnMain(new LazyValueSupplier(1, player));
    }

}
