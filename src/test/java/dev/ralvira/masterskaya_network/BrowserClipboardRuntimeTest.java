/*
 * Drives three channel handlers of the cached control engine under Robolectric through Dart.call,
 * and checks what reaches Android: the activities started for login pages, the clipboard's
 * contents, and the owner-runtime paths. Each test gets a fresh activity whose setup leaves a new
 * engine in EngineCache, which start then reads back. One test swaps Build.SUPPORTED_ABIS by
 * reflection, and restore puts the saved value back after every test so later tests see the
 * runner's own list.
 */
package dev.ralvira.masterskaya_network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import java.io.File;
import java.util.Map;
import k0.ControlEngine;
import k0.EngineCache;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserClipboardRuntimeTest {
  /**
   * HEX and STATE form a well-formed path token and state value; each rejected URL below changes
   * them in one way only.
   */
  static final String HEX = "0123456789abcdef0123456789abcdef", STATE = "AbcDEF_-0123456789abcdefghijklmnopqrstu";
  MainActivity activity;
  ControlEngine engine;
  String[] abis;

  @Before
  public void start() {
    // Saved before any test replaces it, so restore can put it back.
    abis = Build.SUPPORTED_ABIS;
    // Clearing the entry first means the engine read below is the one made by this activity's
    // setup, not one left from an earlier test.
    EngineCache.getInstance().put("taksofon-control-engine", null);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    engine = EngineCache.getInstance().get("taksofon-control-engine");
  }

  @After
  public void restore() {
    ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
  }

  Intent nextActivity() {
    return shadowOf(activity.getApplication()).getNextStartedActivity();
  }

  @Test
  public void openLoginOpensOnlyTheSignInPage() {
    String url = "https://taksofon.example/app/api/auth/browser/" + HEX + "?state=" + STATE;
    Dart ok = Dart.call(engine, "taksofon/network_identity", "openLogin", url);
    // A null code means success; the reply's text is the assertion message when it fails.
    assertNull(ok.toString(), ok.code);
    Intent view = nextActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(url, view.getDataString());
    String base = "https://taksofon.example/api/auth/browser/" + HEX;
    // Each rejected URL breaks one rule: plain http, user info, a fragment, an extra query
    // parameter, no state, an upper-cased host and path, a longer token, a trailing slash, a state
    // of 31, 129 or 2000 characters, a '+' in the state, and null.
    for (String bad : new String[] {
        "http://taksofon.example/api/auth/browser/" + HEX + "?state=" + STATE,
        "https://user@taksofon.example/api/auth/browser/" + HEX + "?state=" + STATE,
        base + "?state=" + STATE + "#top", base + "?state=" + STATE + "&next=1", base,
        base.toUpperCase().replace("HTTPS", "https") + "?state=" + STATE,
        base + "0?state=" + STATE, base + "/?state=" + STATE,
        base + "?state=" + STATE.substring(0, 31), base + "?state=" + "a".repeat(129),
        base + "?state=" + STATE.replace('_', '+'), base + "?state=" + "a".repeat(2000), null}) {
      Dart r = Dart.call(engine, "taksofon/network_identity", "openLogin", bad);
      assertEquals(bad, "NETWORK_IDENTITY_BROWSER", r.code);
    }
    // None of the rejected calls started an activity.
    assertNull(nextActivity());
    // Together with the 31 and 129 cases above, this bounds the state at 32 to 128 characters
    // inclusive; the path without the "/app" prefix is accepted as well.
    assertNull(Dart.call(engine, "taksofon/network_identity", "openLogin", base + "?state=" + "a".repeat(128)).code);
    assertNull(Dart.call(engine, "taksofon/network_identity", "openLogin", base + "?state=" + "a".repeat(32)).code);
  }

  /** Installs a browser as the package manager knows it: a VIEW activity and a Custom Tabs service. */
  void installBrowser(boolean ephemeral) {
    ShadowPackageManager pm = shadowOf(activity.getPackageManager());
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
    // The "if not present" calls let a second installBrowser reuse the same components.
    pm.addActivityIfNotPresent(browser);
    IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
    view.addCategory(Intent.CATEGORY_DEFAULT);
    view.addCategory(Intent.CATEGORY_BROWSABLE);
    view.addDataScheme("http");
    view.addDataScheme("https");
    pm.addIntentFilterForActivity(browser, view);
    ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
    pm.addServiceIfNotPresent(tabs);
    // Clearing first makes a second call replace the tab service's filter instead of adding a
    // second one beside it.
    pm.clearIntentFilterForService(tabs);
    IntentFilter service = new IntentFilter("android.support.customtabs.action.CustomTabsService");
    // This category is what turns the third openDeviceLogin call below from "regular" into
    // "ephemeral".
    if (ephemeral) service.addCategory("androidx.browser.customtabs.category.EphemeralBrowsing");
    pm.addIntentFilterForService(tabs, service);
  }

  @Test
  public void openDeviceLoginPicksAnEphemeralTabOrTheRegularBrowser() {
    // With no browser installed the handler still answers "regular" and starts a plain VIEW intent
    // bound to no package.
    assertEquals("regular", Dart.call(engine, "taksofon/auth_browser", "openDeviceLogin", null).value);
    Intent plain = nextActivity();
    assertEquals(Intent.ACTION_VIEW, plain.getAction());
    assertEquals("https://auth.openai.com/codex/device", plain.getDataString());
    assertNull(plain.getPackage());

    installBrowser(false);
    // A tab service without the ephemeral category is not enough for an ephemeral tab.
    assertEquals("regular", Dart.call(engine, "taksofon/auth_browser", "openDeviceLogin", null).value);
    assertNull(nextActivity().getPackage());

    installBrowser(true);
    assertEquals("ephemeral", Dart.call(engine, "taksofon/auth_browser", "openDeviceLogin", null).value);
    Intent tab = nextActivity();
    assertEquals(Intent.ACTION_VIEW, tab.getAction());
    assertEquals("org.example.browser", tab.getPackage());
    assertEquals("https://auth.openai.com/codex/device", tab.getDataString());
    // The session extra and the ephemeral flag show the intent was built as a Custom Tab aimed at
    // that browser's package.
    assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    assertTrue(tab.getBooleanExtra("androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING", false));
  }

  @Test
  public void copyModelKeyPutsASensitiveKeyOnTheClipboard() {
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    // 3 + 4 × 374 + 1 = 1500 characters, the longest key accepted, since key + "a" is refused
    // below.
    String key = "sk-" + "Ab_-".repeat(374) + "x"; // 1500 characters
    Dart ok = Dart.call(engine, "taksofon/workspace_clipboard", "copyModelKey", key);
    assertNull(ok.toString(), ok.code);
    ClipData clip = clipboard.getPrimaryClip();
    assertEquals(key, clip.getItemAt(0).getText().toString());
    assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
    // Refused: 1501 characters, a body of 15, another prefix, a '+', a leading space, a trailing
    // newline, null and a non-string.
    for (Object bad : new Object[] {key + "a", "sk-" + "a".repeat(15), "pk-" + "a".repeat(20),
        "sk-" + "a".repeat(19) + "+", " sk-" + "a".repeat(20), "sk-" + "a".repeat(20) + "\n", null, 42}) {
      assertEquals(String.valueOf(bad), "workspace_clipboard_format",
          Dart.call(engine, "taksofon/workspace_clipboard", "copyModelKey", bad).code);
    }
    // The refused calls leave the earlier clip untouched.
    assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    // "sk-" plus 16 characters is the shortest key accepted.
    assertNull(Dart.call(engine, "taksofon/workspace_clipboard", "copyModelKey", "sk-" + "a".repeat(16)).code);
  }

  @Test
  public void pathsOnlyOnArm64() {
    // The list holds "arm64-v8a", so the platform resolves to android-arm64.
    ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a", "armeabi-v7a"});
    Map<?, ?> paths = (Map<?, ?>) Dart.call(engine, "taksofon/owner_runtime", "paths", null).value;
    assertEquals(1, paths.get("protocol"));
    assertEquals("android-arm64", paths.get("platform"));
    assertEquals(new File(activity.getApplicationInfo().nativeLibraryDir, "libtaksofon_owner.so").getAbsolutePath(),
        paths.get("artifact"));
    File profile = new File(activity.getNoBackupFilesDir(), "owner-runtime/profile");
    assertEquals(profile.getAbsolutePath(), paths.get("profile"));
    // The paths call leaves the profile's folder created, not just named.
    assertTrue(profile.getParentFile().isDirectory());

    // Neither list contains "arm64-v8a", and both are refused with the same code.
    for (String[] other : new String[][] {{"x86_64", "x86"}, {"armeabi-v7a", "armeabi"}}) {
      ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", other);
      assertEquals("owner_runtime_unsupported", Dart.call(engine, "taksofon/owner_runtime", "paths", null).code);
    }
  }
}
