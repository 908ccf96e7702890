package bridge

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice

import dev.ralvira.masterskaya_network.SpeechPlaybackService

import app.util.AppUtils

import java.io.File
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Native speech path for completed replies with offline Russian TextToSpeech
 * voices. Synthesized parts are queued as files and played one after another
 * through `MediaPlayer`.
 */
class SpeechPlayer(context: Context) {
    companion object {
        @JvmField
        var instance: SpeechPlayer? = null
    }

    val appContext: Context = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each reset increments this. TTS and MediaPlayer callbacks tagged with an older value are
     * ignored, so leftovers from a stopped reply cannot touch the next one.
     */
    val generation = AtomicInteger()
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val audioManager =
            appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Only a permanent focus loss stops speech. Transient losses are ignored.
     */
    val focusListener =
            AudioManager.OnAudioFocusChangeListener { change ->
                if (change == AudioManager.AUDIOFOCUS_LOSS) reset()
            }

    var tts: TextToSpeech? = null
    var initialized = false
    var currentUtterance: String? = null
    var lastError: String? = null
    var completed = false
    var selectedVoice: String? = null
    var complexEffect = false
    var partsDir: File? = null
    /**
     * Parts keyed by index may finish synthesis out of order. Playback takes only the file at
     * nextToPlay.
     */
    val pendingFiles = TreeMap<Int, File>()
    var lastRequested = 0
    var nextToPlay = 0
    var player: MediaPlayer? = null

    init {
        tts =
                TextToSpeech(appContext, TextToSpeech.OnInitListener { status ->
                    initialized = status == TextToSpeech.SUCCESS
                }).apply {
                    setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) = Unit

                        // TTS callbacks are moved to the main thread, where all other player state
                        // is changed.
                        override fun onDone(utteranceId: String?) = runOnMain {
                            checkpointPart(utteranceId)
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) = runOnMain {
                            setError("Не удалось синтезировать речь")
                        }

                        override fun onError(utteranceId: String?, errorCode: Int) = runOnMain {
                            setError("Не удалось синтезировать речь")
                        }
                    })
                }
    }

    /**
     * The instance is cleared only if it still points here, so a newer player is not dropped.
     */
    fun shutdown() {
        reset()
        tts?.shutdown()
        tts = null
        initialized = false
        executor.shutdownNow()
        if (instance === this) instance = null
    }

    fun setError(message: String) {
        reset()
        lastError = message
    }

    fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action()
        else mainHandler.post { action() }
    }

    /**
     * Utterance ids have the form "generation:index", e.g. "7:3". Malformed ids, and ids from an
     * older generation or a reset player, are ignored.
     */
    private fun checkpointPart(utteranceId: String?) {
        val value = utteranceId ?: return
        val jobGeneration = value.substringBefore(':').toIntOrNull() ?: return
        val index = value.substringAfter(':').toIntOrNull() ?: return
        if (jobGeneration != generation.get() || currentUtterance == null) return
        playNext(jobGeneration)
    }

    /**
     * Only one MediaPlayer exists at a time. While one plays, the next part waits for its
     * completion callback.
     */
    fun playNext(jobGeneration: Int) {
        if (jobGeneration != generation.get() ||
                        currentUtterance == null ||
                        player != null
        )
                return
        val file = pendingFiles.remove(nextToPlay)
        // No file means either the next part is still being synthesized, and a later onDone
        // retries, or every part has played. Example: lastRequested 3 is reached after parts 0, 1
        // and 2.
        if (file == null) {
            if (nextToPlay == lastRequested) {
                reset()
                // This is set after reset, because reset itself leaves completed untouched.
                completed = true
            }
            return
        }
        try {
            val next = MediaPlayer()
            player = next
            next.setAudioAttributes(
                    AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
            )
            next.setDataSource(file.absolutePath)
            next.setOnCompletionListener(MediaPlayer.OnCompletionListener {
                // player must be cleared before playNext, which returns while a player is set.
                file.delete()
                player = null
                nextToPlay += 1
                playNext(jobGeneration)
            })
            next.setOnErrorListener(MediaPlayer.OnErrorListener { _, _, _ ->
                if (jobGeneration == generation.get()) {
                    setError("Не удалось открыть обработанный голос")
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            })
            next.prepare()
            next.start()
        } catch (_: Exception) {
            if (jobGeneration == generation.get()) {
                setError("Не удалось открыть обработанный голос")
            }
        }
    }

    fun getState(): Map<String, Any?> {
        return mapOf(
                "initialized" to initialized,
                "available" to
                        (findVoice() != null),
                "offline" to
                        (findVoice() != null),
                "voice" to
                        findVoice()?.name,
                "speaking" to (currentUtterance != null),
                "completed" to completed,
                "error" to lastError,
                "voices" to
                        listVoices().map {
                            mapOf(
                                "id" to it.name,
                                "label" to "Русский · " + it.name
                            )
                        },
                "complex_effect" to complexEffect,
                "background_active" to AppUtils.isSpeechServiceActive(),
                "background_armed" to (AppUtils.isSpeechServiceActive() && SpeechPlaybackService.backgroundMode)
        )
    }

    /**
     * The generation is bumped first, so callbacks already in flight are dropped. lastError and
     * completed are kept; callers set them afterwards.
     */
    fun reset() {
        generation.incrementAndGet()
        currentUtterance = null
        tts?.stop()
        player?.release()
        player = null
        pendingFiles.clear()
        nextToPlay = 0
        lastRequested = 0
        partsDir?.deleteRecursively()
        partsDir = null
        audioManager.abandonAudioFocus(focusListener)
        AppUtils.refreshSpeechService()
    }

    /**
     * This is empty until TextToSpeech init succeeds. It keeps installed offline Russian voices,
     * best quality first, then by name.
     */
    fun listVoices(): List<Voice> {
        if (!initialized) return emptyList()
        return tts?.voices
                ?.filter {
                    val language = it.locale.language
                    language == "ru" &&
                            !it.isNetworkConnectionRequired &&
                            !it.features.contains(
                                    TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED
                            )
                }
                ?.sortedWith(
                        compareByDescending<Voice> {
                                    it.quality
                                }
                                .thenBy { it.name }
                )
                .orEmpty()
    }

    /**
     * With no selection this is the best voice. A selected name that is not in the list gives
     * null.
     */
    fun findVoice(): Voice? =
            listVoices().firstOrNull {
                val selected = selectedVoice
                selected == null ||
                        it.name == selected
            }
}
