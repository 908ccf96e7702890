/*
 * Records whether the text-to-speech engine started and, on failure, stores a message asking the
 * user to install an offline Android voice.
 */
package app.bridge;

import bridge.SpeechPlayer;
import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {

    public final SpeechPlayer player;

    public TtsInitListener(SpeechPlayer player) {
        this.player = player;
    }

    @Override public final void onInit(int status) {
        // Status 0 is TextToSpeech.SUCCESS; any other value counts as failure.
        boolean success = status == 0;
        SpeechPlayer speechPlayer = player;
        speechPlayer.initialized = success;
        if (!success) {
            speechPlayer.lastError = "На телефоне недоступен синтез речи. Установите офлайн-голос Android.";
        }
        TextToSpeech textToSpeech = speechPlayer.tts;
        // Audio is routed as media speech whenever the engine object exists.
        if (textToSpeech != null) {
            // This still runs when initialization failed.
            textToSpeech.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
        }
    }

}
