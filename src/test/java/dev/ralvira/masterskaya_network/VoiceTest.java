/*
 * Drives the "taksofon/voice" method channel end to end under Robolectric, playing the Dart side
 * by dispatching calls on the activity's cached engine and reading the replies from Dart objects.
 * A fake microphone, Mic, feeds every AudioRecord with a rising sample ramp at a pace the tests
 * adjust. PCM recordings therefore fill at a known byte rate and can be checked as 16 kHz mono
 * 16-bit WAV files. Each test builds a fresh activity in start and cancels any recorder or speech
 * player in end. Calls go through send when the test must answer a permission request before the
 * reply settles, and otherwise through call, which waits.
 */
package dev.ralvira.masterskaya_network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;
import bridge.SpeechPlayer;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import k0.ControlEngine;
import k0.EngineCache;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Issue 7: taksofon/voice, with Robolectric's AudioRecord (fed by the run) and MediaRecorder. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ControlEngine engine;
  /**
   * One Mic is shared by every AudioRecord the activity opens, and the tests change its left and
   * pace fields while the recording thread reads.
   */
  private final Mic mic = new Mic();

  /** The microphone: gives up to {@code left} bytes of a ramp of samples, {@code pace} ms a read. */
  private static final class Mic implements ShadowAudioRecord.AudioRecordSource {
    /**
     * These are volatile because the test thread sets them while the recorder thread reads them.
     * left counts down the bytes still to give, and once it is 0 every read returns 0 bytes.
     */
    volatile int left = Integer.MAX_VALUE;
    volatile int pace = 2;
    private int position;

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
      // A read gives at most 3,200 bytes, which is 0.1 s at the 32,000 bytes a second that wavData
      // asserts.
      int n = Math.min(Math.min(size, 3200), left);
      try {
        Thread.sleep(pace);
      } catch (InterruptedException e) {
        return 0;
      }
      // position counts bytes across reads, so the ramp carries on from one call to the next. Each
      // sample is 100 + (position/2 mod 3000), which stays between 100 and 3,099 and is never 0.
      // It is written little-endian, low byte first.
      for (int i = 0; i < n; i += 2, position += 2) {
        int sample = 100 + position / 2 % 3000;
        data[offset + i] = (byte) sample;
        data[offset + i + 1] = (byte) (sample >> 8);
      }
      left -= n;
      return n;
    }
  }

  @Before
  public void start() {
    // Clearing the speech player and the cached engine makes setup build a new engine, which is
    // then read back from the cache.
    SpeechPlayer.instance = null;
    EngineCache.getInstance().put("taksofon-control-engine", null);
    // Every AudioRecord the activity opens reads from mic instead of real input.
    ShadowAudioRecord.setSourceProvider(record -> mic);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    engine = EngineCache.getInstance().get("taksofon-control-engine");
  }

  @After
  public void end() {
    // Cancelling stops a recording that is still running, so its thread and file do not carry into
    // the next test.
    if (activity.getVoiceRecorder() != null) activity.getVoiceRecorder().cancel();
    if (SpeechPlayer.instance != null) SpeechPlayer.instance.shutdown();
  }

  /**
   * args alternate key and value, so an odd count fails on args[i + 1]. The reply is returned
   * without waiting, which lets a test answer a permission request before the reply settles.
   */
  private Dart send(String method, Object... args) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < args.length; i += 2) map.put((String) args[i], args[i + 1]);
    Dart reply = new Dart();
    engine.dispatch("taksofon/voice", new E.CallPayload(method, map), reply);
    return reply;
  }

  private Dart call(String method, Object... args) {
    return send(method, args).await();
  }

  private Map<?, ?> state() {
    return (Map<?, ?>) call("state").value;
  }

  private void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }


  private boolean screenKeptOn() {
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 5 ms for up to 2,000 rounds, about 10 s, then asserts once more so that a
    // condition never met fails the test.
    for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) Thread.sleep(5);
    assertTrue(condition.getAsBoolean());
  }

  /** Checks the 44-byte header of a 16 kHz mono 16-bit WAV and returns its data size. */
  private static int wavData(File file) throws Exception {
    byte[] bytes = Files.readAllBytes(file.toPath());
    ByteBuffer header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
    // The RIFF size counts every byte after the first 8.
    assertEquals(bytes.length - 8, header.getInt(4));
    assertEquals("WAVEfmt ", new String(bytes, 8, 8, StandardCharsets.US_ASCII));
    // The fmt chunk is 16 bytes: format 1 (PCM), one channel and 16,000 Hz. Byte rate 32,000 =
    // 16,000 × 1 channel × 2 bytes, block align is 2 and samples are 16 bits.
    assertEquals(16, header.getInt(16));
    assertEquals(1, header.getShort(20));
    assertEquals(1, header.getShort(22));
    assertEquals(16000, header.getInt(24));
    assertEquals(32000, header.getInt(28));
    assertEquals(2, header.getShort(32));
    assertEquals(16, header.getShort(34));
    assertEquals("data", new String(bytes, 36, 4, StandardCharsets.US_ASCII));
    assertEquals(bytes.length - 44, header.getInt(40));
    return bytes.length - 44;
  }

  @Test
  public void startAsksForTheMicrophoneThenRecordsAWav() throws Exception {
    Dart denied = send("start", "pcm", true);
    // The first start stays pending while the permission request with code 7204 is open. Denying
    // it settles that call with an error, and a second start that is granted records.
    assertEquals(7204, shadowOf(activity).getLastRequestedPermission().requestCode);
    Android.answerPermissions(activity, PackageManager.PERMISSION_DENIED);
    assertEquals("MIC_PERMISSION_DENIED", denied.await().code);
    Dart started = send("start", "pcm", true);
    Android.answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
    assertEquals(true, ((Map<?, ?>) started.await().value).get("recording"));
    // Pace 10 slows the reads, so state can be checked while the recording is still running.
    mic.pace = 10;
    await(() -> (Integer) state().get("seconds") >= 1);
    Map<?, ?> state = state();
    assertEquals(true, state.get("recording"));
    assertTrue((Integer) state.get("level") > 0);
    assertTrue(screenKeptOn());
    state = (Map<?, ?>) call("stop").value;
    assertEquals(false, state.get("recording"));
    assertEquals(true, state.get("ready"));
    File wav = new File((String) state.get("path"));
    assertEquals(new File(activity.getCacheDir(), "voice-recordings"), wav.getParentFile());
    // seconds reached 1, so there are at least 32,000 data bytes, one second at the asserted byte
    // rate.
    assertTrue(wavData(wav) >= 32000);
    assertFalse(screenKeptOn());
  }

  @Test
  public void pcmStopsAtItsClampedLimitAndRefusesAnEmptyRecording() throws Exception {
    grant();
    // max_seconds 0 is taken as 1: the recording ends by itself after 32,000 bytes.
    call("start", "pcm", true, "max_seconds", 0);
    // With the 1 s limit the recorder stops by itself once 32,000 bytes are in, so state reports
    // seconds 1.
    await(() -> state().get("recording").equals(false));
    Map<?, ?> state = state();
    assertEquals(true, state.get("ready"));
    assertEquals(1, state.get("seconds"));
    assertEquals(32000, wavData(new File((String) state.get("path"))));
    // A microphone that gives no samples: stop answers "Запись пуста" and drops the file.
    mic.left = 0;
    call("start", "pcm", true, "max_seconds", 900);
    // 900 is capped to 600, and a start without max_seconds, below, takes 60.
    assertEquals(600, activity.getVoiceRecorder().pcmRecorder.maxDurationSeconds);
    File wav = activity.getVoiceRecorder().pcmRecorder.wavFile;
    Dart empty = call("stop");
    assertEquals("VOICE_RECORDING", empty.code);
    assertEquals("Запись пуста", empty.message);
    assertFalse(wav.exists());
    call("start", "pcm", true);
    assertEquals(60, activity.getVoiceRecorder().pcmRecorder.maxDurationSeconds);
  }

  @Test
  public void snapshotCopiesARangeIntoItsOwnWav() throws Exception {
    grant();
    // With no recording running, snapshot answers an empty map, not an error.
    assertEquals(Map.of(), call("snapshot").value);
    // 64,000 bytes is two seconds of audio, after which the mic gives 0 bytes. seconds therefore
    // stops at 2, and the snapshot ranges below are fixed.
    mic.left = 64000;
    call("start", "pcm", true);
    await(() -> state().get("seconds").equals(2));
    Map<?, ?> snapshot = (Map<?, ?>) call("snapshot", "start_bytes", 3200, "min_bytes", 0, "max_bytes", 6400).value;
    // end_bytes = start_bytes + max_bytes = 3,200 + 6,400 = 9,600, and the fragment's data equals
    // bytes 3,200 to 9,600 of the running WAV's data.
    assertEquals(3200, snapshot.get("start_bytes"));
    assertEquals(9600, snapshot.get("end_bytes"));
    File part = new File((String) snapshot.get("path"));
    assertEquals(6400, wavData(part));
    byte[] whole = Files.readAllBytes(activity.getVoiceRecorder().pcmRecorder.wavFile.toPath());
    assertArrayEquals(Arrays.copyOfRange(whole, 44 + 3200, 44 + 9600),
        Arrays.copyOfRange(Files.readAllBytes(part.toPath()), 44, 44 + 6400));
    // Less than 3,200 bytes after start_bytes, or less than min_bytes: no fragment.
    assertEquals(Map.of(), call("snapshot", "start_bytes", 62000, "max_bytes", 6400).value);
    // min_bytes 640,000 is more than the 64,000 bytes recorded.
    assertEquals(Map.of(), call("snapshot", "min_bytes", 640000, "max_bytes", 640000).value);
    // Each (start, min, max) set is refused with the same message: start 1, max 3,199, max
    // 640,001, min 6,401 above max 6,400, and start -2.
    for (Object[] bad : new Object[][] {{1, 0, 6400}, {0, 0, 3199}, {0, 0, 640001}, {0, 6401, 6400}, {-2, 0, 6400}}) {
      Dart reply = call("snapshot", "start_bytes", bad[0], "min_bytes", bad[1], "max_bytes", bad[2]);
      assertEquals("Неверные границы фрагмента", reply.message);
    }
    // Refused snapshots leave the recording running. cancel then deletes the snapshot's file as
    // well and clears path.
    assertEquals(true, state().get("recording"));
    call("cancel");
    assertFalse(part.exists());
    assertNull(state().get("path"));
  }

  /** Starts a file recording; the device writes some audio where MediaRecorder was told to. */
  private MediaRecorder startFile() throws Exception {
    Map<?, ?> state = (Map<?, ?>) call("start").value;
    assertEquals(true, state.get("recording"));
    MediaRecorder recorder = activity.getVoiceRecorder().recorder;
    assertEquals(state.get("path"), shadowOf(recorder).getOutputPath());
    // Robolectric's MediaRecorder writes no file, so these bytes are written at the output path to
    // give stop something to keep.
    Files.write(new File((String) state.get("path")).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
    return recorder;
  }

  @Test
  public void withoutPcmMediaRecorderRecordsAnM4a() throws Exception {
    grant();
    MediaRecorder recorder = startFile();
    assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
    // 600,000 ms is the same 600 s ceiling the PCM path clamps to.
    assertEquals(600000, shadowOf(recorder).getMaxDuration());
    assertTrue(screenKeptOn());
    Map<?, ?> state = (Map<?, ?>) call("stop").value;
    assertEquals(true, state.get("ready"));
    File m4a = new File((String) state.get("path"));
    assertEquals(new File(activity.getCacheDir(), "voice-recordings"), m4a.getParentFile());
    assertTrue(m4a.getName().endsWith(".m4a"));
    assertFalse(screenKeptOn());
    // Android reports the duration limit: the audio so far is kept.
    recorder = startFile();
    // The listeners are invoked directly, as Android would on reaching the limit or failing.
    shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
    state = state();
    assertEquals(false, state.get("recording"));
    assertEquals(true, state.get("ready"));
    assertEquals("Достигнут лимит записи. Можно распознать сохранённое аудио.", state.get("reason"));
    // Android fails the recording: it is dropped.
    recorder = startFile();
    File dropped = new File((String) state().get("path"));
    shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
    assertFalse(dropped.exists());
    assertEquals("Android прервал запись. Повторите ввод.", state().get("reason"));
    // Starting again while a file recording runs releases the running recorder.
    recorder = startFile();
    // This calls start on the recorder directly, bypassing the channel.
    activity.getVoiceRecorder().start(new Dart());
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
  }

  @Test
  public void busyCancelLeavingAndSettings() throws Exception {
    grant();
    // The settings intent opens this app's details page, named by a package: URI.
    call("openMicrophoneSettings");
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals(Uri.parse("package:dev.ralvira.masterskaya_network"), settings.getData());
    mic.pace = 10;
    call("start", "pcm", true);
    Dart busy = call("start");
    assertEquals("VOICE_BUSY", busy.code);
    // The path is waited for before it is read, since it may not be set yet when start returns.
    await(() -> state().get("path") != null);
    assertEquals(true, state().get("recording"));
    File wav = new File((String) state().get("path"));
    call("cancel");
    assertFalse(wav.exists());
    assertEquals(false, state().get("recording"));
    assertFalse(screenKeptOn());
    // Leaving the activity stops the recording and keeps its audio.
    call("start", "pcm", true);
    await(() -> (Integer) state().get("seconds") >= 1);
    // Pausing and stopping the activity ends the recording but keeps it ready, as stop does, and
    // clears the keep-screen-on flag.
    controller.pause().stop();
    Map<?, ?> state = state();
    assertEquals(false, state.get("recording"));
    assertEquals(true, state.get("ready"));
    assertTrue(wavData(new File((String) state.get("path"))) >= 32000);
    assertFalse(screenKeptOn());
  }
}
