package dev.ralvira.masterskaya_network

import B.ActivityHost
import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.FileProvider
import app.bridge.AccessController
import app.bridge.ActivityExecutor
import app.bridge.BackgroundStartTask
import app.bridge.BridgeCallHandler
import app.bridge.CameraCaptureHelper
import app.bridge.ChannelDispatcher
import app.bridge.DispatchTask
import app.bridge.FileTransferTask
import app.bridge.PhotoRepository
import app.bridge.ProgressMapHandler
import app.bridge.ScanCallHandler
import app.bridge.ScreenWakeLock
import app.bridge.SpeechModelUtils
import app.bridge.VerifiedDownloader
import app.bridge.VoiceRecorder
import app.device.FenlaNix
import bridge.SpeechPlayer
import com.google.zxing.integration.android.IntentIntegrator
import j0.BaseActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.Executors
import java.util.regex.Pattern
import k0.ControlEngine
import k0.EngineCache
import org.json.JSONException
import org.json.JSONObject
import r0.ResultCallback

class MainActivity : BaseActivity() {
    /**
     * Waiting receiver for a pairing scan; onActivityResult clears it before answering, so each
     * scan gets at most one reply.
     */
    @JvmField
    var scanCallback: ResultCallback? = null

    /**
     * Set to the pairing channel in configureFlutterEngine; handlePairingIntent pushes saved links
     * through it and skips the push while it is null.
     */
    var eventSink: ActivityHost? = null
    var permissionHelper: AccessController? = null
    var photoCapture: CameraCaptureHelper? = null
    var photoRepository: PhotoRepository? = null
    var playback: SpeechPlayer? = null
    var voiceRecorder: VoiceRecorder? = null
    /**
     * Single-thread executors exposed as fields so other classes can queue work on them; each one
     * runs its tasks one at a time in order.
     */
    @JvmField
    val mainExecutor = Executors.newSingleThreadExecutor()

    @JvmField
    val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * True only while verifyDownloadedApk runs; updateStatus uses it with verifyStartedAt to
     * report "verifying" and the elapsed time.
     */
    @Volatile private var verifying = false
    @Volatile private var verifyStartedAt = 0L
    @JvmField
    val scanExecutor = Executors.newSingleThreadExecutor()

    // Имя файла состояния: префикс и ровно 64 символа в leaf-блоке.
    @JvmField
    val stateFileName: String = "taksofon-device-v1-" + "0".repeat(64) + ".state"

    /**
     * Last offer that passed validateOffer, plus the server origin it came from; the APK path in
     * the offer is resolved against that origin.
     */
    @Volatile private var offer: JSONObject? = null
    @Volatile private var offerOrigin: URI? = null
    /**
     * Coarse update state, such as "idle", "downloading", "verifying", "ready",
     * "needs_permission", "installer_requested", "installed" or "error"; updateStatus may override
     * it when it reports.
     */
    @JvmField
    @Volatile var phase = "idle"
    /**
     * Set only after a full verifyDownloadedApk succeeds; refreshDownloadState resets it to false
     * before it checks again.
     */
    @Volatile private var apkReady = false
    @JvmField
    @Volatile var downloadedBytes: Long = 0L
    @JvmField
    @Volatile var errorMessage: String? = null
    @JvmField
    @Volatile var errorCode: String? = null
    /**
     * Last stage reached by verifyDownloadedApk, or "failed"; it is reported as is, so a stale
     * file checked by refreshDownloadState can leave "failed" here.
     */
    @Volatile private var verificationStage = "idle"

    /**
     * Created on first use.
     */
    private val updateDownloader: VerifiedDownloader by lazy {
        VerifiedDownloader(
            this,
        )
    }

    /**
     * Below API 26 no per-app install permission exists, so the answer is true; from API 26 on,
     * the package manager decides.
     */
    fun canInstallPackages(): Boolean =
        Build.VERSION.SDK_INT < 26 || packageManager.canRequestPackageInstalls()

    /** The engine outlives the activity in the cache, so a new activity finds it again. */
    override fun provideFlutterEngine(context: Context): ControlEngine =
        EngineCache.getInstance().get("taksofon-control-engine")
            ?: ControlEngine().also { EngineCache.getInstance().put("taksofon-control-engine", it) }

    /**
     * The engine is destroyed with the activity only when no file-link session and no speech
     * playback still need it.
     */
    override fun shouldDestroyEngineWithHost(): Boolean = canReleaseEngine()

    /**
     * Each channel gets its own handler; the order of calls sets which helper field answers which
     * channel.
     */
    override fun configureFlutterEngine(engine: ControlEngine) {
        SpeechModelUtils.registerGeneratedPlugins(engine)
        permissionHelper = AccessController(this, ActivityHost(engine, "taksofon/device_access"))
        photoRepository = PhotoRepository(this, ActivityHost(engine, "taksofon/photos"))
        // A player kept alive by the speech service is reused.
        val player = SpeechPlayer.instance ?: SpeechPlayer(this).also { SpeechPlayer.instance = it }
        playback = player
        // The TTS channel dispatches to the same player instance stored in playback.
        ActivityHost(engine, "taksofon/local_tts").addListener(ChannelDispatcher(2, player))
        ActivityExecutor(this, ActivityHost(engine, "taksofon/speech_model"))
        photoCapture = CameraCaptureHelper(this, ActivityHost(engine, "taksofon/files"))
        voiceRecorder = VoiceRecorder(this, ActivityHost(engine, "taksofon/voice"))
        // The list index becomes the BridgeCallHandler mode: network_identity is 0 and
        // auth_browser is 4, so inserting or reordering names changes how every later channel is
        // handled.
        listOf(
            "taksofon/network_identity",
            "taksofon/app_update",
            "taksofon/workspace_clipboard",
            "taksofon/owner_runtime",
            "taksofon/auth_browser",
        ).forEachIndexed { mode, name -> ActivityHost(engine, name).addListener(BridgeCallHandler(this, mode)) }
        // One vault instance is shared by the pairing handler (mode 0) and the device_vault
        // handler (mode 1).
        val vault = FenlaNix(this)
        eventSink = ActivityHost(engine, "taksofon/pairing").apply { addListener(ScanCallHandler(this@MainActivity, vault, 0)) }
        ActivityHost(engine, "taksofon/device_vault").addListener(ScanCallHandler(this, vault, 1))
    }

    /**
     * The flag is raised before the launch intent is handled; onDestroy lowers it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AccessController.activityAlive = true
        handlePairingIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handlePairingIntent(intent)
    }

    /**
     * Shared by onCreate and onNewIntent, so a pair link is handled both at launch and while the
     * activity is already running.
     */
    fun handlePairingIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        // Only URIs with scheme taksofon and host pair, at most 8192 characters long, are
        // accepted; anything else is dropped without a reply.
        if (
            uri.scheme != "taksofon" ||
            uri.host != "pair" ||
            uri.toString().length > 8192
        ) return

        // The link is saved encrypted under stateFileName before it is pushed; if saving throws,
        // the push is skipped too, because both steps are in the same try.
        try {
            FenlaNix(this).encryptAndSave(
                stateFileName,
                uri.toString(),
            )
            eventSink?.invokeMethod("pairingLink", uri.toString(), null)
        } catch (_: Exception) {
            // Ошибки сохранения pairing-link игнорируются.
        }
    }

    @Throws(
        PackageManager.NameNotFoundException::class,
        IOException::class,
        InterruptedException::class,
        URISyntaxException::class,
        NoSuchAlgorithmException::class,
        JSONException::class,
    )
    /**
     * Returns a map with "status" set to available, current or unconfigured, plus version details;
     * validation failures surface as thrown exceptions. It may download synchronously, so it must
     * not run on the main thread.
     */
    fun checkForUpdates(serverUrl: String): Map<String, Any?> {
        errorMessage = null
        errorCode = null
        // Re-verifies any APK already on disk, so apkReady reflects the file as it is now and not
        // an earlier result.
        refreshDownloadState()
        // If a newer offer exists and a partial file for its sha256 is not empty, the download
        // resumes here before any network check.
        if (!apkReady && offer != null) {
            val current = offer!!
            if (current.getLong("version_code") > versionCodeOf(installedPackageInfo())) {
                // Докачиваем ранее начатую загрузку.
                if (updateDownloader.partFile(current.getString("sha256")).length() > 0L) {
                    downloadUpdate()
                }
            }
        }
        // A verified APK for a newer version answers the call at once, without contacting the
        // server; its release notes are not truncated on this path.
        val ready = if (apkReady) offer else null
        if (ready != null && ready.getLong("version_code") > versionCodeOf(installedPackageInfo())) {
            phase = "ready"
            return mapOf(
                "status" to "available",
                "version_name" to ready.getString("version_name"),
                "version_code" to ready.getLong("version_code"),
                "size" to ready.getLong("size"),
                "release_notes" to ready.optString("release_notes"),
            )
        }
        val origin = URI(if (!serverUrl.endsWith("/")) "$serverUrl/" else serverUrl)
        // A query string would be lost or misplaced when the relative path is resolved, so it is
        // rejected.
        require(origin.query == null) { "Некорректный адрес сервера" }
        val connection = openUpdateConnection(origin.resolve("api/app-updates/android"))
        try {
            // 404 and 503 mean the server has no updates configured; any other code except 200
            // throws.
            if (connection.responseCode == 404 || connection.responseCode == 503) {
                return mapOf("status" to "unconfigured")
            }
            require(connection.responseCode == 200) {
                "Сервер обновлений недоступен (${connection.responseCode})"
            }
            // Reads in 4096-byte chunks while at most 32768 bytes are held, so no more than 36864
            // bytes are ever read; the check below then rejects anything over 32768.
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (output.size() <= 32768) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // For example, a 40000-byte body stops after nine reads at 36864 bytes and is
            // rejected, while a body of exactly 32768 bytes reaches end of stream and is accepted.
            require(body.size <= 32768) { "Слишком большой ответ сервера обновлений" }
            val json = JSONObject(String(body, Charsets.UTF_8))
            validateOffer(json)
            offer = json
            offerOrigin = origin
            // The offer and origin are persisted with commit, which writes synchronously, before
            // the download state is refreshed.
            getSharedPreferences("app_updates", 0).edit()
                .putString("offer", json.toString())
                .putString("origin", origin.toString())
                .commit()
            refreshDownloadState()
            phase = if (apkReady) "ready" else "idle"
            // An offer that is not newer than the installed version code reports "current".
            val status = if (json.getLong("version_code") <= versionCodeOf(installedPackageInfo())) {
                "current"
            } else {
                "available"
            }
            return mapOf(
                "status" to status,
                "version_name" to json.getString("version_name"),
                "version_code" to json.getLong("version_code"),
                "size" to json.getLong("size"),
                "release_notes" to json.optString("release_notes").take(4000),
            )
        } finally {
            connection.disconnect()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Pairing scan result; it is parsed with IntentIntegrator whether or not the scan
        // succeeded.
        if (requestCode == 7210) {
            val callback = scanCallback
            scanCallback = null
            if (callback == null) return
            val result = if (resultCode == Activity.RESULT_OK) {
                val scan = data!!
                IntentIntegrator.parseActivityResult(resultCode, scan)
            } else IntentIntegrator.parseActivityResult(resultCode, data)

            val value = result.contents
            // The missing-camera flag is checked before the contents, so a denied camera reports
            // an error even if no value came back.
            if (
                data?.getBooleanExtra("MISSING_CAMERA_PERMISSION", false) == true
            ) {
                callback.error(
                    "pairing_camera_denied",
                    "Разрешите Таксофону доступ к камере для сканирования кода",
                    null,
                )
                return
            }
            // Null contents mean the scan was cancelled; the caller gets success(null), not an
            // error.
            if (value == null) {
                callback.success(null)
                return
            }

            // The same scheme, host and 8192-character limits as handlePairingIntent are applied
            // to scanned codes.
            val parsed = Uri.parse(value)
            if (
                value.length > 8192 ||
                parsed.scheme != "taksofon" ||
                parsed.host != "pair"
            ) {
                callback.error(
                    "pairing_code_invalid",
                    "Это не код подключения Таксофона",
                    null,
                )
            } else {
                callback.success(value)
            }
            return
        }

        // Photo results: the callback is cleared first, so a late or repeated result finds nothing
        // to answer.
        val capture = photoCapture
        if (capture != null &&
            (
                requestCode == 7201 ||
                    requestCode == 7202 ||
                    requestCode == 7203
                )
        ) {
            val pending = capture.callback ?: return
            capture.callback = null

            // Camera capture writes into capture.photoFile, so the file is checked directly
            // instead of reading result data.
            if (requestCode == 7203) {
                val file = capture.photoFile
                try {
                    if (resultCode != Activity.RESULT_OK) {
                        CameraCaptureHelper.clearPendingCapture(capture)
                        pending.success(null)
                        return
                    }
                    // Sizes outside 1..maxFileBytes are rejected; an empty file and an oversized
                    // one fail the same way.
                    if (
                        file == null ||
                            !file.isFile ||
                            file.length() !in 1..capture.maxFileBytes
                    ) {
                        throw IllegalArgumentException("Не удалось получить фото: снимок пуст или больше 25 МиБ")
                    }
                    // The URI grant made for the camera app is revoked before the file is handed
                    // on; photoFile and photoUri are then cleared so the next capture starts
                    // fresh.
                    val expected = capture.photoUri
                    if (expected != null) {
                        capture.activity.revokeUriPermission(
                            expected,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                        )
                    }
                    capture.photoFile = null
                    capture.photoUri = null
                    pending.success(
                        mapOf(
                            "path" to file.path,
                            "name" to "Фото-${System.currentTimeMillis()}.jpg",
                        ),
                    )
                } catch (error: Exception) {
                    CameraCaptureHelper.clearPendingCapture(capture)
                    pending.error("PHOTO", error.message, null)
                }
                return
            }

            // Picked files are copied by FileTransferTask on the capture executor; cacheDir is
            // taken and cleared before queuing, so the task owns the target.
            val input = data?.data
            if (resultCode == Activity.RESULT_OK && input != null) {
                val target = capture.cacheDir
                capture.cacheDir = null
                capture.executor.execute(
                    FileTransferTask(
                        requestCode,
                        capture,
                        input,
                        target,
                        pending,
                    ),
                )
                return
            }
            // Cancelled or empty picks still release cacheDir and answer success(null).
            capture.cacheDir = null
            pending.success(null)
            return
        }

        // Return from the install-permission screen: phase and error are recomputed from the
        // current permission.
        if (requestCode == 9051) {
            phase = if (canInstallPackages()) "ready" else "needs_permission"
            errorMessage = if (canInstallPackages()) null
            else "Android не разрешил установку. Включите разрешение для «Таксофон Пульт»"
            return
        }

        // Installer result, delivered because installApk sets EXTRA_RETURN_RESULT. Any non-OK
        // result keeps the verified file and returns to "ready" when apkReady is still set.
        if (requestCode == 9052) {
            if (resultCode == Activity.RESULT_OK) {
                phase = "installed"
            } else {
                phase = if (apkReady) "ready" else "error"
                errorMessage = if (resultCode == Activity.RESULT_CANCELED) {
                    "Установка не завершена. Если окно Android не появилось, повторите установку или скачайте через браузер"
                } else {
                    "Android отклонил установку (код $resultCode). Файл сохранён; можно повторить или скачать через браузер"
                }
                // The result code is kept in errorCode; for example, RESULT_CANCELED (0) gives
                // "installer_result_0".
                errorCode = "installer_result_$resultCode"
            }
            return
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val capture = photoCapture
        // Camera permission for a photo: a denial answers with an error, and a grant goes straight
        // on to launchCamera.
        if (capture != null &&
            requestCode == 7211
        ) {
            val pending = capture.callback ?: return
            // An empty grantResults counts as denied.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                capture.callback = null
                CameraCaptureHelper.clearPendingCapture(capture)
                pending.error(
                    "CAMERA_PERMISSION",
                    "Разрешите доступ к камере, чтобы сделать фото",
                    null,
                )
                return
            }
            try {
                capture.launchCamera()
            } catch (_: Exception) {
                capture.callback = null
                CameraCaptureHelper.clearPendingCapture(capture)
                pending.error(
                    "PHOTO",
                    "Не удалось открыть приложение камеры",
                    null,
                )
            }
            return
        }

        // The microphone branch does not return, so the same result is also checked against the
        // photo and permission-helper codes below.
        val recorder = voiceRecorder
        if (recorder != null &&
            requestCode == 7204
        ) {
            val pending = recorder.pendingCallback
            if (pending != null) {
                recorder.pendingCallback = null
                // The pending callback is cleared first and then handed to recorder.start, which
                // now owns the reply.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    pending.error(
                        "MIC_PERMISSION_DENIED",
                        "Разрешите микрофон для Таксофон Пульт в настройках Android.",
                        null,
                    )
                } else recorder.start(pending)
            }
        }

        // Photo access: the pending change listener is removed and the caller receives the current
        // capabilities whatever the user chose.
        val photoAccess = photoRepository
        if (photoAccess != null &&
            requestCode == photoAccess.requestCode
        ) {
            photoAccess.changeListener?.let(photoAccess.mainHandler::removeCallbacks)
            photoAccess.changeListener = null
            val pending = photoAccess.resultCallback
            photoAccess.resultCallback = null
            pending?.success(photoAccess.capabilities)
            // A DispatchTask is posted to the main looper after the reply.
            Handler(Looper.getMainLooper()).post(DispatchTask(photoAccess.activity, 0))
        }

        // General permission request flow: the pending Runnable is removed and the state is taken
        // from the helper before the delayed follow-up is posted.
        val helper = permissionHelper
        if (helper != null &&
            requestCode == 9080
        ) {
            val pending = helper.pendingResult as ResultCallback?
            helper.pendingResult = null
            (helper.pendingExtra as Runnable?)?.let((helper.key as Handler)::removeCallbacks)
            helper.pendingExtra = null

            val permission = helper.label
            helper.label = null
            // The microphone counts as blocked when it is still denied and Android will not show a
            // rationale, which is how a permanent denial looks to the app.
            if (permission == Manifest.permission.RECORD_AUDIO) {
                (helper.storage as SharedPreferences).edit()
                    .putBoolean(
                        "blocked_microphone",
                        (helper.context as MainActivity).checkSelfPermission(permission) !=
                            PackageManager.PERMISSION_GRANTED &&
                            !(helper.context as MainActivity).shouldShowRequestPermissionRationale(permission),
                    ).apply()
            }
            // The follow-up runs 200 ms later with the old initialized value, and initialized is
            // cleared now, so a second result cannot reuse it.
            val wasResumed = helper.initialized
            helper.initialized = false
            (helper.key as Handler).postDelayed(
                BackgroundStartTask(
                    wasResumed,
                    helper,
                    pending,
                    permission,
                ),
                200L,
            )
        }
    }

    /**
     * AccessController.resumed tracks the started state, and a DispatchTask is posted on each
     * change.
     */
    override fun onStart() {
        super.onStart()
        AccessController.resumed = true
        Handler(Looper.getMainLooper()).post(DispatchTask(this, 0))
    }

    override fun onStop() {
        AccessController.resumed = false
        Handler(Looper.getMainLooper()).post(DispatchTask(this, 0))

        // The player is reset only when the speech service is not playing, so background playback
        // survives leaving the screen.
        if (!SpeechPlaybackService.isPlaybackActive()) {
            playback?.reset()
        }

        // A voice permission request still waiting is answered with an error, because its result
        // may never arrive.
        val recorder = voiceRecorder
        if (recorder != null) {
            val pending = recorder.pendingCallback
            recorder.pendingCallback = null
            pending?.error(
                "VOICE_CANCELLED",
                "Запись отменена при закрытии окна. Нажмите микрофон после возврата",
                null,
            )
            // Either kind of active recorder is stopped with the same message; if stopping throws,
            // the recording is cancelled.
            try {
                if (recorder.pcmRecorder?.recording == true) {
                    recorder.stop(
                        "Запись остановлена при сворачивании приложения. Аудио сохранено.",
                        false,
                    )
                } else if (recorder.recorder != null) {
                    recorder.stop(
                        "Запись остановлена при сворачивании приложения. Аудио сохранено.",
                        false,
                    )
                }
            } catch (_: Exception) {
                recorder.cancel()
            }
            // The "voice" keep-screen-on request is dropped whichever branch ran.
            ScreenWakeLock.setKeepScreenOn(recorder.activity, "voice", false)
        }
        // super.onStop runs last, after the helper state has been updated.
        super.onStop()
    }

    override fun onDestroy() {
        // Any permission request still open is answered with PERMISSION_CANCELLED, so the caller
        // is not left waiting after the window closes.
        val helper = permissionHelper
        if (helper != null) {
            (helper.pendingExtra as Runnable?)?.let((helper.key as Handler)::removeCallbacks)
            helper.pendingExtra = null
            val pending = helper.pendingResult as ResultCallback?
            helper.pendingResult = null
            helper.label = null
            helper.initialized = false
            pending?.error(
                "PERMISSION_CANCELLED",
                "Окно разрешения закрыто. Откройте настройки ещё раз",
                null,
            )
            // The static owner is cleared only if it still points to this helper's callback, so a
            // newer activity's owner is left alone.
            if (AccessController.owner === helper.callback) AccessController.owner = null
        }
        val photoAccess = photoRepository
        if (photoAccess != null) {
            photoAccess.changeListener?.let(photoAccess.mainHandler::removeCallbacks)
            photoAccess.changeListener = null
            val pending = photoAccess.resultCallback
            photoAccess.resultCallback = null
            pending?.error(
                "PHOTO_PERMISSION_CANCELLED",
                "Окно доступа закрыто. Повторите запрос после возврата",
                null,
            )
        }
        AccessController.activityAlive = false
        // The cached engine is dropped only when no file-link session and no playback need it; the
        // next activity then creates a new one.
        if (!FileLinkService.sessionActive &&
            !SpeechPlaybackService.isPlaybackActive()
        ) {
            EngineCache.getInstance().put("taksofon-control-engine", null)
        }
        if (!SpeechPlaybackService.isPlaybackActive()) {
            playback?.shutdown()
        }
        voiceRecorder?.cancel()
        super.onDestroy()
    }

    @Throws(
        PackageManager.NameNotFoundException::class,
        IOException::class,
        InterruptedException::class,
        NoSuchAlgorithmException::class,
        JSONException::class,
    )
    /**
     * Throws when no offer is loaded or the offered version is not newer. On success apkReady is
     * true and phase is "ready"; on failure phase stays at "downloading" or "verifying" until
     * recordError is called.
     */
    fun downloadUpdate() {
        val offer = offer ?: error("Сначала проверьте обновления")
        if (offer.getLong("version_code") <= versionCodeOf(installedPackageInfo())) {
            require(false) { "Новая версия уже установлена" }
        }
        refreshDownloadState()
        // An already verified file skips the network entirely.
        if (apkReady) {
            phase = "ready"
            return
        }

        errorMessage = null
        errorCode = null
        phase = "downloading"
        // The screen is kept on only for the download and verification; the finally block releases
        // it even on failure.
        ScreenWakeLock.setKeepScreenOn(this, "app-update", true)
        try {
        val downloader = updateDownloader
        // The URL is the offer's apk_path resolved against offerOrigin; the expected sha256 and
        // size go to the downloader, and progress goes to ProgressMapHandler.
        downloader.download(
            offerOrigin!!.resolve(offer.getString("apk_path")).toString(),
            offer.getString("sha256"),
            offer.getLong("size"),
            "Обновление taksofon",
            null,
            ProgressMapHandler(0, this),
        )
        // A completed download is not trusted until verifyDownloadedApk passes.
        phase = "verifying"
        verifyDownloadedApk()
        apkReady = true
        phase = "ready"
        } finally {
            ScreenWakeLock.setKeepScreenOn(this, "app-update", false)
        }
    }

    /**
     * Moves the update flow into "error"; updateStatus reports "error" as long as errorMessage is
     * not null.
     */
    fun recordError(error: Exception) {
        errorMessage = error.message ?: "Ошибка обновления"
        errorCode = error.javaClass.simpleName
        phase = "error"
    }

    /**
     * Only a 64-character lowercase hex sha256 becomes part of the file name, so no other text
     * from the offer reaches the path.
     */
    val apkFile: File
        get() {
            val sha = offer?.optString("sha256")
                ?.takeIf { Pattern.compile("[a-f0-9]{64}").matcher(it).matches() }
            if (sha != null) {
                return File(updateDownloader.downloadDir(), "$sha.bin")
            }
            // Without a usable offer, a fixed path is used that the downloader never writes.
            return File(filesDir, "updates/no-offer.apk")
        }

    /**
     * Signer data is requested so that signerDigests can compare the installed app with the
     * archive.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun installedPackageInfo(): PackageInfo {
        @Suppress("DEPRECATION")
        return packageManager.getPackageInfo(
            packageName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            },
        )
    }

    /**
     * The APK is shared through the "$packageName.updates" FileProvider with a read grant; the
     * ClipData carries the grant to the installer.
     */
    fun installApk() {
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.updates",
            apkFile,
        )
        val intent = Intent("android.intent.action.INSTALL_PACKAGE").apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            clipData = ClipData.newRawUri("APK", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
        }
        // Throws before changing phase if no installer activity exists, so phase stays where it
        // was.
        require(intent.resolveActivity(packageManager) != null) {
            "На телефоне не найден установщик APK. Используйте «Скачать через браузер»"
        }
        phase = "installer_requested"
        startActivityForResult(intent, 9052)
    }

    /**
     * The same condition decides engine destruction and the cache release in onDestroy.
     */
    fun canReleaseEngine(): Boolean =
        !FileLinkService.sessionActive && !SpeechPlaybackService.isPlaybackActive()

    /**
     * Builds a status snapshot without blocking on network or hashing; progress comes from the
     * downloader only while no verified APK exists.
     */
    @Throws(IOException::class)
    fun updateStatus(): Map<String, Any?> {
        // A permission granted outside the app lifts "needs_permission" on the next poll.
        if (phase == "needs_permission" && canInstallPackages()) {
            phase = "ready"
            errorMessage = null
        }
        var progress: Map<String, Any?> = emptyMap()
        if (!apkReady) {
            val sha = offer?.optString("sha256")
            if (sha != null) {
                progress = updateDownloader.getDownloadProgress(sha)
            }
        }
        var currentPhase = phase
        val ready = apkReady
        val failed = errorMessage != null
        val busy = verifying
        val downloaderPhase = progress["phase"] as? String
        // Priority order: error, then ready (which keeps needs_permission), then an active
        // verification, then the downloader's phase. For example, phase "verifying" while
        // verifying is false and no error is set gives "downloaded".
        if (failed) {
            currentPhase = "error"
        } else if (ready) {
            if ("needs_permission" != currentPhase) currentPhase = "ready"
        } else if (busy) {
            currentPhase = "verifying"
        } else if ("verifying" != downloaderPhase && "verifying" != currentPhase) {
            if (downloaderPhase != null) currentPhase = downloaderPhase
        } else {
            currentPhase = "downloaded"
        }
        // The elapsed time is clamped at 0.
        var elapsed = 0L
        if (verifying) {
            elapsed = SystemClock.elapsedRealtime() - verifyStartedAt
            if (elapsed < 0L) elapsed = 0L
        }
        // "ready" also requires the file to exist, so a deleted APK reports false even while
        // apkReady is set.
        return mapOf(
            "phase" to currentPhase,
            "downloaded" to (progress["downloaded"] ?: downloadedBytes),
            "total" to (offer?.optLong("size") ?: 0L),
            "ready" to (apkReady && apkFile.isFile),
            "can_install" to canInstallPackages(),
            "error" to errorMessage,
            "error_code" to errorCode,
            "verification_stage" to verificationStage,
            "verification_elapsed_ms" to elapsed,
            "version_name" to offer?.optString("version_name"),
            "version_code" to offer?.optLong("version_code"),
            "size" to offer?.optLong("size"),
            "release_notes" to offer?.optString("release_notes"),
        )
    }

    /**
     * Throws on any field that is out of range; missing keys throw JSONException from getString or
     * getLong.
     */
    fun validateOffer(json: JSONObject) {
        require(json.getString("package_id") == packageName) {
            "Обновление предназначено для другого приложения"
        }
        // A version_code of 0 or less, or a version_name that is not 1 to 60 characters long,
        // falls through to "Некорректная версия".
        if (json.getLong("version_code") > 0L) {
            val nameLength = json.getString("version_name").length
            if (nameLength in 1..60) {
                val size = json.getLong("size")
                // The size must be 1 to 209715200 bytes (200 MiB).
                require(size in 1L..209715200L) { "Некорректный размер APK" }
                require(Pattern.compile("[a-f0-9]{64}").matcher(json.getString("sha256")).matches()) {
                    "Некорректная контрольная сумма"
                }
                // The APK path must be exactly the fixed prefix plus the sha256 plus ".apk", so an
                // offer cannot point the download anywhere else.
                require(
                    json.getString("apk_path") ==
                        "api/app-updates/android/packages/" + json.getString("sha256") + ".apk",
                ) { "Некорректный путь APK" }
                return
            }
        }
        throw IllegalArgumentException("Некорректная версия")
    }

    @Throws(
        PackageManager.NameNotFoundException::class,
        IOException::class,
        NoSuchAlgorithmException::class,
        JSONException::class,
    )
    /**
     * Checks run in order: size, SHA-256, package name and version code, a version newer than
     * installed, then an equal signer set. Each failure throws, and the stage it reached stays in
     * verificationStage.
     */
    fun verifyDownloadedApk() {
        val offer = offer ?: error("Проверьте обновления заново")
        // The size must match exactly before hashing, so a partial file fails quickly.
        require(
            apkFile.isFile &&
                apkFile.length() == offer.getLong("size"),
        ) { "Сначала скачайте обновление" }
        // Set before the work and cleared in finally, so updateStatus never stays stuck at
        // "verifying".
        verifying = true
        verifyStartedAt = SystemClock.elapsedRealtime()
        verificationStage = "file_sha256"
        phase = "verifying"
        try {
        // The file is hashed in 64 KiB chunks; the digest is written as lowercase hex so it
        // compares with the format validateOffer accepts.
        val digest = MessageDigest.getInstance("SHA-256")
        apkFile.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actual = digest.digest()
            .joinToString("") { "%02x".format(it) }
        require(actual == offer.getString("sha256")) {
            "Проверка APK не пройдена. Файл не установлен"
        }

        verificationStage = "package_archive"
        @Suppress("DEPRECATION")
        val archive = packageManager.getPackageArchiveInfo(
            apkFile.path,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            },
        ) ?: error("Не удалось проверить APK")
        // The archive must carry this app's package name and exactly the offered version code.
        require(
            archive.packageName == packageName &&
                versionCodeOf(archive) == offer.getLong("version_code"),
        ) { "APK не соответствует новой версии" }
        // The version must also be newer than the installed one, or Android would refuse it as a
        // downgrade.
        require(
            versionCodeOf(archive) >
                versionCodeOf(installedPackageInfo()),
        ) { "APK не соответствует новой версии" }

        verificationStage = "package_signature"
        val installed = signerDigests(installedPackageInfo())
        // An empty installed set is rejected, so two empty sets never count as a match.
        require(installed.isNotEmpty() && signerDigests(archive) == installed) {
            "Подпись APK отличается. Установка отменена"
        }
        verificationStage = "complete"
        } catch (error: Exception) {
            verificationStage = "failed"
            throw error
        } finally {
            verifying = false
        }
    }

    /**
     * Recomputes apkReady from disk. It runs a full verification, including hashing, on every call
     * when a file is present.
     */
    fun refreshDownloadState() {
        // Starts as false, so any failure below leaves it false.
        apkReady = false
        // Перенос APK, скачанного в прежнее место кэша.
        val legacy = File(cacheDir, "updates/update.apk")
        // The legacy APK is copied only when no current file exists and its length matches the
        // offer; copy errors are ignored.
        if (!apkFile.exists() && legacy.isFile && offer != null) {
            if (legacy.length() == offer!!.optLong("size")) {
                try {
                    legacy.copyTo(apkFile)
                } catch (_: Exception) {
                }
            }
        }
        // Verification errors are swallowed here; apkReady stays false and downloadedBytes keeps
        // its old value.
        if (apkFile.isFile) {
            try {
                verifyDownloadedApk()
                apkReady = true
                downloadedBytes = apkFile.length()
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        /**
         * From API 28 the long version code is used; older versions read the int versionCode.
         */
        @JvmStatic
        fun versionCodeOf(info: PackageInfo): Long {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.longVersionCode
            }
            @Suppress("DEPRECATION")
            return info.versionCode.toLong()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun openUpdateConnection(uri: URI): HttpURLConnection {
            require(uri.userInfo == null && uri.fragment == null) { "Некорректный адрес обновления" }
            // HTTP допускается только для локального сервера.
            require(
                uri.scheme == "https" ||
                    (uri.scheme == "http" && listOf("127.0.0.1", "localhost").contains(uri.host)),
            ) { "Для обновлений нужен HTTPS" }
            val connection = uri.toURL().openConnection() as HttpURLConnection
            // Redirects are not followed, so the response always comes from the checked host.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // Asks for an uncompressed body, so the byte limits in checkForUpdates apply to the
            // body as sent.
            connection.setRequestProperty("Accept-Encoding", "identity")
            return connection
        }

        /**
         * Returns the set of lowercase hex SHA-256 digests of the signer certificates, or an empty
         * set when the package info has none.
         */
        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun signerDigests(info: PackageInfo): Set<String> {
            // API 28 and later read apkContentsSigners from signingInfo; older versions use the
            // deprecated signatures array.
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION") info.signatures
            } ?: return emptySet()
            return signers.map {
                MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                    .joinToString("") { byte -> "%02x".format(byte) }
            }.toSet()
        }
    }
}
