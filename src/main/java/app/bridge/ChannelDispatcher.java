/*
 * Dispatches incoming channel calls to one of six owner objects, picked by the kind fixed at
 * construction, and also serves as the reply callback for key-event responses. Each branch casts
 * owner to its type and reads the method name from call.first. It checks foreground state and busy
 * flags, then does one of three things: answers at once through result, hands the work to an
 * executor, or stores result as a pending callback and starts a permission request or activity
 * that answers it later. The permission branches pair that pending callback with a 90-second
 * timeout on a Handler and clear both on failure, so later calls are not rejected as busy. Unknown
 * or null method names get notImplemented.
 */
package app.bridge;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import dev.ralvira.masterskaya_network.FileLinkService;
import dev.ralvira.masterskaya_network.MainActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.tasks.ChangeListener;
import app.util.AppUtils;
import bridge.SpeechPlayer;
import kotlin.text.StringsKt;

/** Routes channel calls and key-event replies to the owner selected by {@code kind}. */
public final class ChannelDispatcher implements s0.CallHandler, s0.Reply {
  /**
   * Selects which owner type the owner field is cast to in d: 0 AccessController, 1
   * PhotoRepository, 2 SpeechPlayer, 3 ActivityExecutor, 4 CameraCaptureHelper, anything else
   * VoiceRecorder.
   */
  public final int kind;
  /**
   * Cast according to kind in handleCall; for reply it must instead be a ChannelDispatcher whose
   * own owner is a J.EventResponseHandler.
   */
  public final Object owner;

  public ChannelDispatcher(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override public void handleCall(E.CallPayload call, r0.ResultCallback result) {
    switch (kind) {
      // The cast happens before the try, so an owner that does not match kind throws straight out
      // of handleCall. A null method name skips the switch and reaches notImplemented.
      case 0: { AccessController owner = (AccessController) this.owner; try { String method = (String) call.first; if (method != null) switch (method) {
          case "state": result.success(AppUtils.getPermissionStates((MainActivity) owner.context)); return;
          case "microphone":
          case "notifications":
          case "startBackground": {
            // AccessController.resumed is a static flag. The IllegalStateException is caught below
            // and its message is sent back unchanged.
            if (!AccessController.resumed || ((MainActivity) owner.context).isFinishing() || ((MainActivity) owner.context).isDestroyed()) throw new IllegalStateException("Откройте пульт для изменения доступа");
            // Only one permission dialog may be in flight. This throws before initialized is
            // touched, so the pending request keeps its flag.
            if (owner.pendingResult != null) throw new IllegalStateException("Android уже запрашивает разрешение. Дождитесь его ответа");
            // microphone maps to RECORD_AUDIO. notifications and startBackground map to
            // POST_NOTIFICATIONS on API 33+, and to null below that, which skips the request block
            // entirely.
            String permission = Objects.equals((String) call.first, "microphone") ? "android.permission.RECORD_AUDIO" : Build.VERSION.SDK_INT >= 33 ? "android.permission.POST_NOTIFICATIONS" : null;
            // Marks a startBackground call so the service can be started once access is confirmed;
            // it is reset at the end of this case or in the catch.
            owner.initialized = Objects.equals((String) call.first, "startBackground");
            if (permission != null && ((MainActivity) owner.context).checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
              // Once asked and the rationale is no longer offered, only the system settings can grant it
              if (((SharedPreferences) owner.storage).getBoolean("asked_" + permission, false) && !((MainActivity) owner.context).shouldShowRequestPermissionRationale(permission)) {
                // For startBackground, a permanently denied notification permission is an error
                // rather than a trip to settings.
                if (owner.initialized) throw new IllegalStateException("Разрешите уведомления в системных настройках приложения, затем включите фон");
                // The settings flag is true only for notifications; microphone passes false.
                owner.openNotificationSettings(Objects.equals((String) call.first, "notifications")); result.success(owner.buildOutcomeMap("settings_opened")); return;
              }
              // Recording asked_<permission> is what lets the check above tell a permanent denial
              // from a first request next time.
              owner.pendingResult = result; owner.label = permission; ((SharedPreferences) owner.storage).edit().putBoolean("asked_" + permission, true).apply();
              // Stop waiting for the permission dialog after 90 seconds
              ChangeListener timeout = new ChangeListener(1, owner, result); ((Handler) owner.key).postDelayed(timeout, 90000L); owner.pendingExtra = timeout;
              ((MainActivity) owner.context).requestPermissions(new String[]{permission}, 9080); return;
            }
            // Reached when the permission is granted or not needed; on API 32, for example,
            // permission is null. Notifications may still be switched off, so the permission-state
            // map decides whether settings open.
            if (Objects.equals((String) call.first, "notifications") && !Objects.equals(AppUtils.getPermissionStates((MainActivity) owner.context).get("notifications"), true)) { owner.openNotificationSettings(true); result.success(owner.buildOutcomeMap("settings_opened")); return; }
            // Only startFileLinkService depends on the if; the success reply and the reset of
            // initialized run for every call that gets here.
            if (owner.initialized) owner.startFileLinkService(); result.success(owner.buildOutcomeMap("already_allowed")); owner.initialized = false; return;
          }
          case "notificationSettings":
          case "appSettings":
            if (!AccessController.resumed || ((MainActivity) owner.context).isDestroyed()) throw new IllegalStateException("Откройте пульт");
            // Only appSettings passes false; notificationSettings passes true.
            if (call.first != null && call.first.equals("appSettings")) owner.openNotificationSettings(false); else owner.openNotificationSettings(true); result.success(owner.buildOutcomeMap("settings_opened")); return;
          // Requires an active FileLinkService session before the task is moved to the back.
          case "minimize": if (!AccessController.resumed || ((MainActivity) owner.context).isDestroyed()) throw new IllegalStateException("Откройте пульт"); if (!FileLinkService.sessionActive) throw new IllegalStateException("Сначала включите фоновую сессию"); ((MainActivity) owner.context).moveTaskToBack(true); result.success(owner.buildOutcomeMap("settings_opened")); return;
          // Needs no foreground check, since stopping the service opens no UI.
          case "stopBackground": ((MainActivity) owner.context).stopService(new Intent((MainActivity) owner.context, FileLinkService.class)); result.success(owner.buildOutcomeMap("updated")); return;
          case "batterySettings": if (!AccessController.resumed || ((MainActivity) owner.context).isDestroyed()) throw new IllegalStateException("Откройте пульт"); ((MainActivity) owner.context).startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); result.success(owner.buildOutcomeMap("settings_opened")); return;
        } result.notImplemented(); } catch (Exception error) {
        // If this call was already stored as the pending request, clear it, its label and its
        // timeout. Otherwise every later call would be rejected as busy.
        if (owner.pendingResult == result) { owner.pendingResult = null; owner.label = null; if (owner.pendingExtra != null) ((Handler) owner.key).removeCallbacks((Runnable) owner.pendingExtra); owner.pendingExtra = null; owner.initialized = false; }
        // When no request is pending, initialized is cleared so a failed startBackground cannot
        // start the service later.
        if (owner.pendingResult == null) owner.initialized = false;
        // Only IllegalStateException messages reach the user; any other failure is replaced with a
        // generic settings message.
        result.error("DEVICE_ACCESS", error instanceof IllegalStateException ? error.getMessage() : "Не удалось открыть настройку Android. Попробуйте системные настройки приложения", null);
      } return; }
      case 1: { PhotoRepository owner = (PhotoRepository) this.owner; String method = (String) call.first; if (method == null) { result.notImplemented(); return; } switch (method) {
          case "status": result.success(owner.getCapabilities()); return;
          case "export":
          case "latest":
          case "page":
          case "query":
          // Potentially slow queries run on the owner's executor; the ChannelCallRunnable (mode 1)
          // carries result and must answer it.
          case "cleanup": owner.executor.execute(new ChannelCallRunnable(call, owner, result, 1)); return;
          case "requestOriginals":
          case "requestImages":
            // This branch reports problems through result.error directly instead of throwing.
            if (!AccessController.resumed || owner.activity.isDestroyed()) { result.error("PHOTO_FOREGROUND", "Откройте пульт для изменения доступа", null); return; }
            // A non-null resultCallback means a permission request is still awaiting its answer or
            // timeout.
            if (owner.resultCallback != null) { result.error("PHOTO_BUSY", "Дождитесь разрешения Android", null); return; }
            // Media-location access is only useful once image access is granted, so
            // requestOriginals needs image access first.
            if (Objects.equals((String) call.first, "requestOriginals") && owner.mediaAccess().equals("denied")) { result.error("PHOTO_IMAGES_REQUIRED", "Сначала разрешите доступ к фотографиям первой кнопкой", null); return; }
            // Location access is already held, so current capabilities are returned without
            // asking.
            if (Objects.equals((String) call.first, "requestOriginals") && owner.hasLocationAccess()) { result.success(owner.getCapabilities()); return; }
            int sdk = Build.VERSION.SDK_INT;
            String[] missing;
            // On API 29+ ACCESS_MEDIA_LOCATION is requested; below that the array is empty and the
            // check that follows succeeds at once.
            if (Objects.equals((String) call.first, "requestOriginals")) { missing = sdk >= 29 ? new String[]{"android.permission.ACCESS_MEDIA_LOCATION"} : new String[0]; }
            else missing = sdk >= 34 ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"} : sdk >= 33 ? new String[]{"android.permission.READ_MEDIA_IMAGES"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
            if (missing.length == 0) { result.success(owner.getCapabilities()); return; }
            // The result waits in resultCallback; the ChangeListener (mode 2) posted for 90 s ends
            // the wait if Android never answers.
            owner.resultCallback = result; ChangeListener timeout = new ChangeListener(2, owner, result); owner.mainHandler.postDelayed(timeout, 90000L); owner.changeListener = timeout;
            // On failure the pending callback and posted timeout are removed so the next request
            // is not treated as busy.
            try { owner.activity.requestPermissions(missing, owner.requestCode); } catch (Exception error) { owner.resultCallback = null; if (owner.changeListener != null) owner.mainHandler.removeCallbacks(owner.changeListener); result.error("PHOTO_PERMISSION", "Не удалось запросить разрешение Android. Откройте системные настройки приложения", null); }
            return;
      } result.notImplemented(); return; }
      case 2: handleTtsCall(call, result); return;
      // state returns the cached value directly; prepare runs a ChangeListener (mode 4) on the
      // owner's executor, which receives result.
      case 3: { ActivityExecutor owner = (ActivityExecutor) this.owner; String method = (String) call.first; if (Objects.equals(method, "state")) result.success(owner.cache); else if (Objects.equals(method, "prepare")) owner.executor.execute(new ChangeListener(4, owner, result)); else result.notImplemented(); return; }
      // A pending picker or camera callback blocks every method here, even ones that would not
      // open anything. On any exception the catch clears callback, cacheDir and the pending
      // capture; ActivityNotFoundException is reported as a missing camera app, and any other
      // failure uses its own message.
      case 4: { CameraCaptureHelper owner = (CameraCaptureHelper) this.owner; if (owner.callback != null) { result.error("BUSY", "Выбор файла уже открыт", null); return; } try { String method = (String) call.first; if (method == null) { result.notImplemented(); return; } switch (method) {
            // result is stored before launching; request code 7201 identifies the document picker.
            case "choose": owner.callback = result; Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT); open.setType("*/*"); open.addCategory(Intent.CATEGORY_OPENABLE); open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); owner.activity.startActivityForResult(open, 7201); return;
            // Without camera permission the request (code 7211) is made first; otherwise the
            // camera launches directly. Either way result stays in callback.
            case "capturePhoto": owner.callback = result; if (SpeechModelUtils.checkPermission(owner.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) owner.activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 7211); else owner.launchCamera(); return;
            // Only regular files inside the transfer cache may be exported
            case "save": File cache = new File((String) call.argument("path") != null ? (String) call.argument("path") : ""); File root = new File(owner.activity.getCacheDir(), "file-transfers").getCanonicalFile(); String canonical = cache.getCanonicalPath(); if (!canonical.startsWith(root.getPath() + File.separator) || !cache.isFile() || cache.length() > owner.maxFileBytes) throw new IllegalArgumentException("Недопустимый временный файл"); owner.cacheDir = cache; owner.callback = result; Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT); create.setType("application/octet-stream"); create.addCategory(Intent.CATEGORY_OPENABLE); create.putExtra(Intent.EXTRA_TITLE, (String) call.argument("name") != null ? (String) call.argument("name") : "file"); create.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); owner.activity.startActivityForResult(create, 7202); return;
          } result.notImplemented(); } catch (Exception error) { owner.callback = null; owner.cacheDir = null; CameraCaptureHelper.clearPendingCapture(owner); result.error("FILES", error instanceof ActivityNotFoundException ? "Приложение камеры не найдено" : error.getMessage(), null); }
      return; }
      // Any exception, except during snapshot, cancels the recorder before reporting
      // VOICE_RECORDING. A snapshot failure leaves the recording running.
      default: { VoiceRecorder owner = (VoiceRecorder) this.owner; try { String method = (String) call.first; if (method == null) { result.notImplemented(); return; } switch (method) {
            case "state": result.success(owner.status()); return;
            case "start":
              if (!AccessController.resumed || owner.activity.isFinishing() || owner.activity.isDestroyed()) throw new IllegalStateException("Откройте пульт для записи голоса");
              // Busy if a file recorder exists, the PCM recorder is still recording, or a
              // permission answer is outstanding.
              if (owner.recorder != null || owner.pcmRecorder != null && owner.pcmRecorder.recording || owner.pendingCallback != null) { result.error("VOICE_BUSY", "Запись уже начата", null); return; }
              // PCM mode only when the pcm argument is exactly boolean true.
              owner.pcmMode = Objects.equals(call.argument("pcm"), true);
              Integer seconds = (Integer) call.argument("max_seconds"); int duration = seconds != null ? seconds : 60;
              // Clamped to 1..600 seconds: missing gives 60, 0 gives 1, 900 gives 600, 45 stays
              // 45.
              owner.maxSeconds = duration < 1 ? 1 : duration > 600 ? 600 : duration;
              if (SpeechModelUtils.checkPermission(owner.activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // result is kept in pendingCallback instead of being answered here; 7204 is the
                // request code for the microphone dialog.
                owner.pendingCallback = result; SpeechModelUtils.requestPermissionsCompat(owner.activity, new String[]{Manifest.permission.RECORD_AUDIO}, 7204);
              } else owner.start(result);
              return;
            case "snapshot":
              Map<String, Object> snapshot;
              // Without a PCM recorder (file mode or idle), an empty map is returned.
              if (owner.pcmRecorder == null) snapshot = Collections.emptyMap();
              else {
                Integer startBytes = (Integer) call.argument("start_bytes");
                Integer minBytes = (Integer) call.argument("min_bytes");
                Integer maxBytes = (Integer) call.argument("max_bytes");
                // Defaults: start 0, min 0, max 640000 bytes (320000 × 2).
                snapshot = owner.pcmRecorder.snapshot(startBytes != null ? startBytes : 0, minBytes != null ? minBytes : 0, maxBytes != null ? maxBytes : 320000 * 2);
              }
              result.success(snapshot);
              return;
            // stop is called with no callback, and the status after stopping is the reply.
            case "stop": owner.stop(null, false); result.success(owner.status()); return;
            case "cancel": owner.cancel(); result.success(null); return;
            case "openMicrophoneSettings":
              if (!AccessController.resumed || owner.activity.isDestroyed()) throw new IllegalStateException("Откройте пульт");
              // Opens this package's app details page, where the microphone permission can be
              // changed.
              owner.activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", owner.activity.getPackageName(), null))); result.success(null); return;
          } result.notImplemented(); } catch (Exception error) { if (!Objects.equals((String) call.first, "snapshot")) owner.cancel(); result.error("VOICE_RECORDING", error.getMessage() != null ? error.getMessage() : "Ошибка записи", null); }
      return; }
    }
  }

  private void handleTtsCall(E.CallPayload call, r0.ResultCallback result) {
    SpeechPlayer controller = (SpeechPlayer) owner;
    try {
      String method = (String) call.first;
      if (method != null) {
        switch (method) {
          case "state":
            result.success(controller.getState());
            return;
          case "speak": {
            // Any prior speech is stopped and the error and completion flags cleared before
            // validation, so a rejected call still leaves a fresh state.
            controller.reset();
            controller.lastError = null;
            controller.completed = false;
            String text = (String) call.argument("text");
            if (text == null) text = "";
            // Blank text or more than 5200 characters is rejected before the engine is touched.
            if (StringsKt.isBlank(text) || text.length() > 5200) throw new IllegalArgumentException("Failed requirement.");
            if (!controller.initialized) throw new IllegalStateException("Подождите запуска локального голоса Android и повторите");
            String voiceName = (String) call.argument("voice");
            if (voiceName == null) voiceName = "system";
            // A missing voice or "system" clears selectedVoice; any other name is kept as given.
            controller.selectedVoice = Objects.equals(voiceName, "system") ? null : voiceName;
            controller.complexEffect = Objects.equals(call.argument("complex_effect"), true);
            Voice voice = controller.findVoice();
            if (voice == null) throw new IllegalStateException("Выбранный русский офлайн-голос не установлен. Выберите другой голос или установите его.");
            TextToSpeech textToSpeech = controller.tts;
            // setVoice must return 0 (TextToSpeech.SUCCESS).
            if (textToSpeech == null || textToSpeech.setVoice(voice) != 0) throw new IllegalStateException("Не удалось выбрать офлайн-голос");
            String activeName = null;
            TextToSpeech currentTts = controller.tts;
            if (currentTts != null) {
              Voice currentVoice = currentTts.getVoice();
            if (currentVoice != null) activeName = currentVoice.getName();
          }
          // The engine's current voice is read back to confirm the switch really took effect.
          if (!Objects.equals(activeName, voice.getName())) throw new IllegalStateException("Не удалось выбрать офлайн-голос");
          // Only an offline voice is accepted
          TextToSpeech checkTts = controller.tts;
          Voice checkVoice = checkTts != null ? checkTts.getVoice() : null;
          if (checkVoice == null || checkVoice.isNetworkConnectionRequired()) throw new IllegalStateException("Не удалось выбрать офлайн-голос");
          TextToSpeech tempoTts = controller.tts;
          // The complex effect speaks slightly slower, at rate 0.96 instead of 1.0.
          if (tempoTts == null || tempoTts.setSpeechRate(controller.complexEffect ? 0.96f : 1.0f) != 0) throw new IllegalStateException("Не удалось настроить темп голоса");
          // Transient focus on the music stream; a refusal aborts before any audio is queued.
          if (controller.audioManager.requestAudioFocus(controller.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new IllegalStateException("Звук сейчас занят другим приложением");
          AppUtils.startPlaybackService(controller.appContext);
          // A fresh random id per speak call; currentUtterance lets callbacks tell this request
          // from older ones.
          String utterance = UUID.randomUUID().toString();
          controller.currentUtterance = utterance;
          AppUtils.refreshSpeechService();
          int maxInput = TextToSpeech.getMaxSpeechInputLength();
          // The chunk size is the smaller of the engine limit and 900 (complex) or 3000 (plain).
          // For example, 5000 characters in plain mode with an engine limit of at least 3000 give
          // two chunks, 3000 and 2000.
          maxInput = Math.min(maxInput, controller.complexEffect ? 900 : 3000);
          List<String> parts = StringsKt.chunked(text, maxInput);
          // lastRequested holds the chunk count.
          controller.lastRequested = parts.size();
          if (controller.complexEffect) {
            // Each utterance gets its own cache folder; mkdir fails if it already exists, which
            // aborts the call.
            File tempDir = new File(controller.appContext.getCacheDir(), "reply-speech-" + utterance);
            if (!tempDir.mkdir()) throw new IllegalStateException("Check failed.");
            controller.partsDir = tempDir;
          }
          // The last spoken chunk carries the bare utterance id; the others get an index suffix
          int index = 0;
          for (String part : parts) {
            if (index < 0) throw new ArithmeticException("Index overflow has happened.");
            // Plain mode with two chunks yields ids u:0 and u. Complex mode suffixes every chunk,
            // so the bare id is never used there.
            String utteranceId = (!controller.complexEffect && index == parts.size() - 1) ? utterance : utterance + ":" + index;
            Integer speakResult;
            if (controller.complexEffect) {
              TextToSpeech speakTts = controller.tts;
              // Complex mode writes each chunk to raw-<index>.wav in partsDir instead of playing
              // it.
              speakResult = speakTts != null ? speakTts.synthesizeToFile(part, new Bundle(), new File(controller.partsDir, "raw-" + index + ".wav"), utteranceId) : null;
            } else {
              TextToSpeech speakTts = controller.tts;
              // The first chunk flushes anything queued; later chunks are appended in order.
              speakResult = speakTts != null ? speakTts.speak(part, index == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, new Bundle(), utteranceId) : null;
            }
              // Failing on a later chunk leaves earlier chunks already queued or written.
              if (speakResult == null || speakResult != 0) throw new IllegalStateException("Не удалось запустить локальный голос");
              index++;
            }
            // The reply returns state as soon as everything is queued, without waiting for
            // playback.
            result.success(controller.getState());
            return;
          }
          case "stop":
            controller.reset();
            result.success(controller.getState());
            return;
          case "background":
            AppUtils.setBackgroundReading(controller.appContext, Objects.equals(call.argument("enabled"), true));
            result.success(controller.getState());
            return;
          case "install":
            controller.reset();
            if (!AccessController.resumed) throw new IllegalStateException("Откройте приложение для установки голоса");
            // NEW_TASK is needed because the activity is started from the application context.
            Intent install = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TextToSpeech textToSpeech = controller.tts;
            String engine = textToSpeech != null ? textToSpeech.getDefaultEngine() : null;
            // Targets the default engine's installer when one is known; otherwise any matching
            // activity.
            if (engine != null) install.setPackage(engine);
            // Throws when no installer activity resolves, so the user is told to install a voice
            // manually.
            if (install.resolveActivity(controller.appContext.getPackageManager()) == null) throw new IllegalStateException("Установите русский офлайн-голос в настройках синтеза речи Android");
            controller.appContext.startActivity(install);
            result.success(null);
            return;
        }
      }
      result.notImplemented();
    } catch (Exception error) {
      String message = error.getMessage();
      // The error sent back is read from controller.lastError after setError.
      controller.setError(message != null ? message : "Локальный голос недоступен");
      result.error("LOCAL_TTS", controller.lastError, null);
    }
  }

  /**
   * response is expected to be a JSONObject with a handled boolean; null or unparsable data counts
   * as not handled. The result goes to the handler two owner levels down.
   */
  @Override public void reply(Object response) {
    boolean handled = false;
    if (response != null) { try { handled = ((JSONObject) response).getBoolean("handled"); } catch (JSONException e) { Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e); } }
    ((J.EventResponseHandler) ((ChannelDispatcher) this.owner).owner).onFrameworkResponse(handled);
  }
}
