/*
 * Drives the app's local speech channel through Robolectric's TextToSpeech, MediaPlayer and
 * service shadows. Setup resets the static player, service flags and engine cache, installs fake
 * voices, launches MainActivity, then takes the engine, the SpeechPlayer and its TextToSpeech from
 * the statics the launch filled. Each test acts as the Dart side through call and reads replies or
 * the state map. The shadow engine never delivers utterance events to the player, so tests fire
 * the player's own progress listener by hand, in the order they need. Looper idling stands in for
 * time passing, and started and tap play Android starting the playback service and the user
 * pressing notification actions.
 */
package dev.ralvira.masterskaya_network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.*;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.*;
import app.bridge.PcmRecorder;
import bridge.SpeechPlayer;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import k0.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 5: taksofon/local_tts and SpeechPlaybackService, with Robolectric's TextToSpeech and MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
  private ActivityController<MainActivity> activity;
  private ControlEngine engine;
  private SpeechPlayer player;
  private TextToSpeech tts;
  /** The player's progress listener, and the ids that the engine reported done (the test hands them on). */
  private UtteranceProgressListener app;
  private final List<String> reported = new ArrayList<>();

  @Before
  public void start() {
    // Statics can outlive a test, so the singletons and service flags are cleared before the
    // launch below creates fresh ones; otherwise a test could read the previous test's player or
    // background mode.
    SpeechPlayer.instance = null;
    SpeechPlaybackService.instance = null;
    SpeechPlaybackService.serviceRunning = SpeechPlaybackService.backgroundMode = false;
    // Empties the cache slot that cached() reads, so the engine taken after the launch belongs to
    // this launch.
    EngineCache.getInstance().put("taksofon-control-engine", null);
    // Installed offline Russian voices, and others that the app must leave out.
    Locale ru = new Locale("ru", "RU");
    Set<String> none = Set.of();
    // Voice takes name, locale, quality, latency, network need and features. ru-net needs the
    // network, en-us has another locale and ru-absent carries the not-installed feature, so these
    // three must be left out; the other four differ only in quality, latency and name, which
    // exercises the ordering.
    for (Voice voice : List.of(new Voice("ru-b", ru, 400, 300, false, none), new Voice("ru-a", ru, 400, 300, false, none),
        new Voice("ru-c", ru, 400, 100, false, none), new Voice("ru-z", ru, 500, 300, false, none),
        new Voice("ru-net", ru, 500, 100, true, none), new Voice("en-us", Locale.US, 500, 100, false, none),
        new Voice("ru-absent", ru, 500, 100, false, Set.of(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)))) {
      ShadowTextToSpeech.addVoice(voice);
    }
    // setup() runs the activity through create, start and resume, after which
    // SpeechPlayer.instance and the cached engine are read.
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    engine = cached();
    player = SpeechPlayer.instance;
    tts = player.tts;
    // Keeps the player's listener before the shadow's listener is replaced below; tests call it
    // directly to simulate engine events.
    app = shadowOf(tts).getUtteranceProgressListener();
    // The replacement only records ids that the shadow engine marks done when the looper idles, so
    // completion reaches the player only when a test forwards it, and state can be checked between
    // chunks.
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String id) {}
      @Override public void onDone(String id) { reported.add(id); }
      @Override public void onError(String id) {}
    });
    // The shadow never calls the init listener by itself, so setup reports success to make the
    // player ready; tests call init again with ERROR to cover a failed engine.
    init(TextToSpeech.SUCCESS);
  }

  @After
  public void end() {
    if (SpeechPlayer.instance != null) SpeechPlayer.instance.shutdown();
  }

  private Dart call(String method, Object... args) {
    Map<String, Object> map = new HashMap<>();
    // Arguments alternate key and value; an odd count throws on args[i + 1].
    for (int i = 0; i < args.length; i += 2) map.put((String) args[i], args[i + 1]);
    return Dart.call(engine, "taksofon/local_tts", method, map);
  }

  private static ControlEngine cached() {
    return EngineCache.getInstance().get("taksofon-control-engine");
  }

  private Object state(String key) {
    // Asks for a new state map on every read, so each assertion sees the player as it is after the
    // previous step.
    return ((Map<?, ?>) call("state").value).get(key);
  }

  private void init(int status) {
    shadowOf(tts).getOnInitListener().onInit(status);
  }

  /** Idles the main looper until the condition holds (the executor posts there), 10 s at most. */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    // idleFor(0) runs only main-looper tasks already due, without moving the clock; the real sleep
    // gives the executor thread time to post between rounds.
    for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
      idleFor(0);
      Thread.sleep(5);
    }
    // Fails the test if the condition is still false after the last round.
    assertTrue(condition.getAsBoolean());
  }

  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void stateListsInstalledOfflineRussianVoicesBestFirst() {
    Map<?, ?> state = (Map<?, ?>) call("state").value;
    List<Object> got = new ArrayList<>();
    for (String key : List.of("initialized", "available", "offline", "voice", "speaking", "completed", "error",
        "complex_effect", "background_active", "background_armed")) got.add(state.get(key));
    // Expects a ready offline engine with the best voice preselected, nothing spoken yet and no
    // error or background activity.
    assertEquals(Arrays.asList(true, true, true, "ru-z", false, false, null, false, false, false), got);
    got.clear();
    // Worked order: ru-z leads on quality 500; among the quality-400 voices ru-c's latency 100
    // beats 300; ru-a and ru-b tie on both and go by name.
    for (Object voice : (List<?>) state.get("voices")) got.add(((Map<?, ?>) voice).get("label"));
    // Quality first, then lower latency, then name.
    assertEquals(List.of("Русский · ru-z", "Русский · ru-c", "Русский · ru-a", "Русский · ru-b"), got);
    // A failed init after a successful one must reset the state: not initialized, no voices, and
    // the install hint as the error.
    init(TextToSpeech.ERROR);
    assertEquals(false, state("initialized"));
    assertEquals(List.of(), state("voices"));
    assertEquals("На телефоне недоступен синтез речи. Установите офлайн-голос Android.", state("error"));
  }

  @Test
  public void speakSpeaksInChunksAndEndsOnTheBareId() {
    // 5200 characters are split into chunks of at most 3000: the first takes 3000 and the second
    // the remaining 2200.
    assertEquals(true, ((Map<?, ?>) call("speak", "text", "ы".repeat(5200), "voice", "ru-c").value).get("speaking"));
    // currentUtterance holds the bare id; the reported list below shows the first chunk queued as
    // id:0 and the last under the bare id.
    String id = player.currentUtterance;
    List<String> spoken = shadowOf(tts).getSpokenTextList();
    assertEquals(List.of(3000, 2200), List.of(spoken.get(0).length(), spoken.get(1).length()));
    // The last speak call used QUEUE_ADD, so the second chunk was appended behind the first
    // instead of flushing it.
    assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
    assertEquals("ru-c", shadowOf(tts).getCurrentVoice().getName());
    // Speaking also starts the playback service.
    Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(SpeechPlaybackService.class.getName(), service.getComponent().getClassName());
    // Idling lets the shadow engine report both chunks done to the recording listener.
    idleFor(0);
    assertEquals(List.of(id + ":0", id), reported);
    // Finishing the first chunk keeps the reply speaking; only the bare id ends it and marks it
    // completed.
    app.onDone(id + ":0");
    assertEquals(true, state("speaking"));
    app.onDone(id);
    assertEquals(false, state("speaking"));
    assertEquals(true, state("completed"));
  }

  @Test
  public void speakAnswersItsErrorsAndIgnoresOtherUtterances() {
    // Until init succeeds, speak answers with a wait message instead of speaking.
    init(TextToSpeech.ERROR);
    assertEquals("Подождите запуска локального голоса Android и повторите", call("speak", "text", "да").message);
    init(TextToSpeech.SUCCESS);
    // Blank text and 5201 characters, one over the 5200 accepted above, fail the requirement
    // check; toString shows the reply code LOCAL_TTS before the message.
    assertEquals("Failed requirement.", call("speak", "text", " ").message);
    assertEquals("LOCAL_TTS: Failed requirement.", call("speak", "text", "ы".repeat(5201)).toString());
    // A voice flagged as not installed is refused by name even though it is Russian and offline.
    assertEquals("Выбранный русский офлайн-голос не установлен. Выберите другой голос или установите его.",
        call("speak", "text", "да", "voice", "ru-absent").message);
    AudioManager audio = (AudioManager) player.appContext.getSystemService(Context.AUDIO_SERVICE);
    // The next focus request is refused, so speak fails and the same message is kept as the
    // state's error.
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    assertEquals("Звук сейчас занят другим приложением", call("speak", "text", "да").message);
    assertEquals("Звук сейчас занят другим приложением", state("error"));
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    // The engine fails the utterance: the reply ends with its error.
    call("speak", "text", "да");
    // A new reply flushes whatever was queued, and a successful start clears the earlier error.
    assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
    assertNull(state("error"));
    // A synthesis error on the current id ends speech and sets the state's error.
    app.onError(player.currentUtterance, TextToSpeech.ERROR_SYNTHESIS);
    assertEquals(false, state("speaking"));
    assertEquals("Не удалось синтезировать речь", state("error"));
    // A late event of an earlier reply does not end the new one.
    call("speak", "text", "раз");
    String first = player.currentUtterance;
    call("speak", "text", "два");
    // The done event of the superseded reply arrives after the new reply started; only the current
    // id may end speech.
    app.onDone(first);
    assertEquals(true, state("speaking"));
    app.onDone(player.currentUtterance);
    assertEquals(true, state("completed"));
  }

  /** Writes a small WAV where the engine was told to, and reports the part done. */
  private void synthesized(String id, int part) throws Exception {
    // Arrays.copyOf pads the header with zero samples to 3244 bytes; the file goes to raw-N.wav in
    // partsDir, where the player looks for each part.
    Files.write(new File(player.partsDir, "raw-" + part + ".wav").toPath(), Arrays.copyOf(PcmRecorder.wavHeader(3200), 3244));
    app.onDone(id + ":" + part);
  }

  private static DataSource source(File dir, int part) {
    return DataSource.toDataSource(new File(dir, "raw-" + part + ".wav").getAbsolutePath());
  }

  @Test
  public void complexEffectPlaysThePartsInOrder() throws Exception {
    // With complex_effect the reply is synthesized to WAV files, one part at a time, instead of
    // spoken directly.
    assertEquals(true, ((Map<?, ?>) call("speak", "text", "ё".repeat(1000), "complex_effect", true).value).get("complex_effect"));
    String id = player.currentUtterance;
    File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reply-speech-" + id);
    // Parts land in a cache directory named after the reply id; the last file request targets
    // raw-1.wav.
    assertEquals(new File(dir, "raw-1.wav"), shadowOf(tts).getLastSynthesizeToFile());
    // The last file request carries 100 characters of the 1000.
    assertEquals(100, shadowOf(tts).getLastSynthesizeToFileText().length());
    // Part 1 is ready first: it waits for part 0.
    synthesized(id, 1);
    // Part 1 waits in pendingFiles, and no MediaPlayer exists until part 0 is ready.
    await(() -> player.pendingFiles.containsKey(1));
    assertNull(player.player);
    synthesized(id, 0);
    await(() -> player.player != null);
    assertEquals(source(dir, 0), shadowOf(player.player).getDataSource());
    // Each part plays for a second.
    idleFor(1500);
    // After 1.5 s part 0 has finished: its file is deleted and the player has moved on to part 1.
    assertFalse(new File(dir, "raw-0.wav").exists());
    assertEquals(source(dir, 1), shadowOf(player.player).getDataSource());
    assertEquals(true, state("speaking"));
    idleFor(1000);
    assertEquals(false, state("speaking"));
    assertEquals(true, state("completed"));
    // After the last part the whole reply directory is removed.
    assertFalse(dir.exists());
  }

  @Test
  public void lateAndFailedPartsDoNotPlay() throws Exception {
    call("speak", "text", "один", "complex_effect", true);
    synthesized(player.currentUtterance, 0);
    // A new reply comes before the part reaches the main thread: the part is dropped.
    call("speak", "text", "два", "complex_effect", true);
    // Waiting on an empty executor task gives the first reply's part time to be handed to the main
    // looper, so the drop is checked after the handoff.
    player.executor.submit(() -> {}).get();
    idleFor(0);
    assertNull(player.player);
    assertTrue(player.pendingFiles.isEmpty());
    // A part the player cannot play ends the reply with an error.
    synthesized(player.currentUtterance, 0);
    await(() -> player.player != null);
    // The shadow fires the MediaPlayer's error listener, as a file the player cannot decode would.
    shadowOf(player.player).invokeErrorListener(1, 0);
    assertEquals("Не удалось воспроизвести обработанный голос", state("error"));
    assertEquals(false, state("speaking"));
  }

  /** Android creates the started service, or hands a running one the new start. */
  private static ServiceController<SpeechPlaybackService> started(ServiceController<SpeechPlaybackService> running) {
    // Reads the start intent the app issued last; startCommand then uses flags 0 and start id 1.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    if (running == null) running = Robolectric.buildService(SpeechPlaybackService.class, intent).create();
    return running.withIntent(intent).startCommand(0, 1);
  }

  private static Notification notification(SpeechPlaybackService service) {
    return shadowOf(service).getLastForegroundNotification();
  }

  private static String text(SpeechPlaybackService service) {
    return notification(service).extras.getString(Notification.EXTRA_TEXT);
  }

  /** The user taps a notification action: Android starts the service with its intent. */
  private static void tap(SpeechPlaybackService service, int action) {
    // Takes the saved intent out of the action's PendingIntent and passes it to onStartCommand
    // with start id 2, distinct from the first start's.
    service.onStartCommand(shadowOf(notification(service).actions[action].actionIntent).getSavedIntent(), 0, 2);
  }

  @Test
  public void stopFocusLossAndTheServiceEndSpeech() {
    AudioManager audio = (AudioManager) player.appContext.getSystemService(Context.AUDIO_SERVICE);
    call("speak", "text", "да");
    assertEquals(false, ((Map<?, ?>) call("stop").value).get("speaking"));
    assertTrue(shadowOf(tts).isStopped());
    // Stop gives up audio focus with the same listener the player requested it with.
    assertSame(player.focusListener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    // Android takes the audio focus away, even for a while.
    call("speak", "text", "да");
    // Even a transient loss ends the reply instead of pausing it.
    shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertEquals(false, state("speaking"));
    // The service while a reply is spoken, and its stop action.
    call("speak", "text", "да");
    ServiceController<SpeechPlaybackService> controller = started(null);
    SpeechPlaybackService service = controller.get();
    assertEquals("Читаю ответ", text(service));
    // With background mode off, the service is active only for the reply, and its notification has
    // the stop action alone.
    assertEquals(List.of(true, false), List.of(state("background_active"), state("background_armed")));
    assertEquals(1, notification(service).actions.length);
    // The stop action ends speech, and the service stops itself.
    tap(service, 0);
    assertEquals(false, state("speaking"));
    assertTrue(shadowOf(service).isStoppedBySelf());
    // The service ends; the activity still holds the engine.
    controller.destroy();
    // Two seconds of looper time let any delayed release run; the engine must survive because the
    // activity still holds it.
    idleFor(2000);
    assertSame(engine, cached());
    assertFalse(shadowOf(tts).isShutdown());
  }

  @Test
  public void backgroundKeepsTheServiceWaitingUntilItEnds() throws Exception {
    call("background", "enabled", true);
    ServiceController<SpeechPlaybackService> controller = started(null);
    SpeechPlaybackService service = controller.get();
    // The service is declared for media playback and remote messaging, the two foreground types
    // OR-ed together.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
        service.getPackageManager().getServiceInfo(new ComponentName(service, SpeechPlaybackService.class), 0).getForegroundServiceType());
    assertEquals("Фоновая связь включена · ожидаю новые ответы", text(service));
    // While waiting in background mode the notification has two actions; the second, tapped at the
    // end, turns background mode off.
    assertEquals(2, notification(service).actions.length);
    assertEquals(true, state("background_armed"));
    call("speak", "text", "да");
    // The second start goes to the already running service, which switches its text to reading.
    started(controller);
    assertEquals("Читаю ответ", text(service));
    // The reply ends; the service waits for the next one.
    app.onDone(player.currentUtterance);
    idleFor(0);
    assertEquals("Фоновая связь включена · ожидаю новые ответы", text(service));
    // Pause from the media session, as Android delivers it to the session: speech ends, the service stays.
    call("speak", "text", "да");
    // Calls the session's binder stub with a package name, pid and uid, as a system media
    // controller would, so the pause passes through the session's own callback.
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service.getMediaSession(), "mCbStub"), "onPause",
        ClassParameter.from(String.class, "android"), ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1000));
    idleFor(0);
    assertEquals(false, state("speaking"));
    // Pause ends speech, but background mode keeps the service running.
    assertFalse(shadowOf(service).isStoppedBySelf());
    // Turning background off while nothing plays lets the service stop itself.
    call("background", "enabled", false);
    idleFor(0);
    assertTrue(shadowOf(service).isStoppedBySelf());
    controller.destroy();
    assertEquals(false, state("background_active"));
    // The notification's end-background action.
    call("background", "enabled", true);
    service = started(null).get();
    // The end-background action stops the service and clears the static background flag.
    tap(service, 1);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(SpeechPlaybackService.backgroundMode);
  }

  @Test
  public void installOpensTheEnginesInstaller() {
    // With no activity that handles ACTION_INSTALL_TTS_DATA, install only answers with a hint.
    assertEquals("Установите русский офлайн-голос в настройках синтеза речи Android", call("install").message);
    ResolveInfo installer = new ResolveInfo();
    installer.activityInfo = new ActivityInfo();
    installer.activityInfo.packageName = installer.activityInfo.name = "com.example.tts";
    // Registers a fake installer for the intent, so install can start it.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), installer);
    // A null code marks a successful reply.
    assertNull(call("install").code);
    assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
  }

  @Test
  public void theEngineIsReleasedAfterTheServiceOnlyWhenNothingHoldsIt() {
    // The activity goes while a reply is spoken: speech and the engine stay for the service.
    call("speak", "text", "да");
    ServiceController<SpeechPlaybackService> service = started(null);
    // The activity is torn down mid-reply; speech and the cached engine must stay for the service.
    activity.pause().stop().destroy();
    assertEquals(true, state("speaking"));
    assertSame(engine, cached());
    // Once the reply ends and the service is destroyed nothing holds the engine: after the delay
    // the slot is empty, the engine destroyed, TTS shut down and the player singleton cleared.
    app.onDone(player.currentUtterance);
    service.destroy();
    idleFor(2000);
    assertNull(cached());
    assertTrue(engine.destroyed);
    assertTrue(shadowOf(tts).isShutdown());
    assertNull(SpeechPlayer.instance);
  }
}
