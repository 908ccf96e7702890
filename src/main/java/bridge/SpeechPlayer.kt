/*
 * Plays a reply as a series of numbered audio part files, one MediaPlayer at a time, and reports
 * its status as a map. Parts wait in pendingFiles keyed by index. Each playNext call that passes
 * its guard takes the entry for nextToPlay, so a part that arrives early waits its turn. A shared
 * generation counter ties a job together: reset increments it, stops the engine and player,
 * deletes the part folder and drops audio focus. Any later call that carries an older number then
 * does nothing.
 */
package bridge

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice

import dev.ralvira.masterskaya_network.SpeechPlaybackService

import app.bridge.AudioFocusListener
import app.bridge.PlaybackCompletionListener
import app.bridge.PlaybackErrorListener
import app.bridge.TtsInitListener
import app.bridge.TtsProgressListener
import app.bridge.VoiceOrderComparator
import app.bridge.VoiceQualityComparator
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
    /**
     * A single shared reference; shutdown clears it only while it still points at this object, so
     * a newer player stored here is left alone.
     */
    companion object {
        @JvmField
        var instance: SpeechPlayer? = null
    }

    @JvmField
    val appContext: Context = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Job token: a call started under one value is ignored once reset has moved the counter on, so
     * work from before the last reset cannot touch the current job.
     */
    @JvmField
    val generation = AtomicInteger()
    /**
     * One worker thread, so submitted tasks run one at a time in the order they were submitted;
     * shutdown stops it with shutdownNow.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    val audioManager =
            appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Any focus loss, a transient one too, stops speech.
     */
    @JvmField
    val focusListener: AudioManager.OnAudioFocusChangeListener =
            AudioFocusListener(this)

    @JvmField
    var tts: TextToSpeech? = null
    @JvmField
    var initialized = false
    @JvmField
    var currentUtterance: String? = null
    @JvmField
    var lastError: String? = null
    @JvmField
    var completed = false
    @JvmField
    var selectedVoice: String? = null
    @JvmField
    var complexEffect = false
    @JvmField
    var partsDir: File? = null
    /**
     * Ready parts sorted by part index; an entry is removed the moment its file is handed to a
     * MediaPlayer.
     */
    @JvmField
    val pendingFiles = TreeMap<Int, File>()
    /**
     * Together with nextToPlay this marks the end of a job: when the two are equal and no file
     * waits at that index, the speech is complete. Both return to 0 on reset.
     */
    @JvmField
    var lastRequested = 0
    @JvmField
    var nextToPlay = 0
    @JvmField
    var player: MediaPlayer? = null

    init {
        tts =
                TextToSpeech(appContext, TtsInitListener(this)).apply {
                    setOnUtteranceProgressListener(TtsProgressListener(this@SpeechPlayer))
                }
    }

    /**
     * Reset runs first, so the player, the part files and audio focus are released while the
     * engine still exists.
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

    /**
     * Runs the action at once when already on the main thread and otherwise queues it there, so
     * callers cannot assume it has finished on return.
     */
    fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action()
        else mainHandler.post { action() }
    }

    fun playNext(jobGeneration: Int) {
        // Returns when the job is stale, when nothing is being spoken, or when a player is still
        // busy, so at most one part plays at a time.
        if (jobGeneration != generation.get() ||
                        currentUtterance == null ||
                        player != null
        )
                return
        val file = pendingFiles.remove(nextToPlay)
        // No file yet means either that the next part is still being produced, and a later call
        // can play it, or, with nextToPlay 4 and lastRequested 4, that the job is done: reset
        // clears the queue and completed is set.
        if (file == null) {
            if (nextToPlay == lastRequested) {
                reset()
                completed = true
            }
            return
        }
        try {
            val next = MediaPlayer()
            // Stored before prepare, so a second playNext that arrives meanwhile is turned away by
            // the guard.
            player = next
            next.setAudioAttributes(
                    AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
            )
            next.setDataSource(file.absolutePath)
            next.setOnCompletionListener(PlaybackCompletionListener(jobGeneration, this, file))
            next.setOnErrorListener(PlaybackErrorListener(jobGeneration, this))
            next.prepare()
            next.start()
        } catch (_: Exception) {
            // An error from a job already replaced by a newer one is dropped, so it cannot reset
            // the newer speech.
            if (jobGeneration == generation.get()) {
                setError("Не удалось открыть обработанный голос")
            }
        }
    }

    fun getState(): Map<String, Any?> {
        // "available" and "offline" run the same test, whether a matching voice exists, because
        // listVoices keeps only voices that need no network.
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
                "background_active" to SpeechPlaybackService.isPlaybackActive(),
                "background_armed" to (SpeechPlaybackService.isPlaybackActive() && SpeechPlaybackService.backgroundMode)
        )
    }

    fun reset() {
        // Incremented first, so callbacks of the job being torn down fail their generation check.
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
     * best quality first, then by latency and name.
     */
    fun listVoices(): List<Voice> {
        // Returns empty until initialized is set, even though the engine object already exists.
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
                        VoiceOrderComparator(VoiceOrderComparator(VoiceQualityComparator(), 0), 1)
                )
                .orEmpty()
    }

    /**
     * With no selection this gives the top-ranked voice; a selected name that is not installed
     * gives null, which getState reports as unavailable.
     */
    fun findVoice(): Voice? =
            listVoices().firstOrNull {
                val selected = selectedVoice
                selected == null ||
                        it.name == selected
            }
}
