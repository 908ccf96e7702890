/*
 * Answers method calls from the UI bridge, with mode choosing which set of methods one instance
 * serves. Each branch reads the method name from call.first and replies notImplemented to any name
 * it does not own. Mode 0 strictly validates a login URL before opening it in a browser. Mode 1
 * handles update commands, sending slow ones to the activity's executors. Mode 2 copies a
 * key-shaped string to the clipboard, mode 3 reports native component paths, and the default mode
 * opens a device-login page, preferring a custom tab.
 */
package app.bridge;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import E.CallPayload;
import androidx.browser.customtabs.CustomTabsIntent;
import app.util.AppUtils;
import dev.ralvira.masterskaya_network.MainActivity;
import r0.ResultCallback;
import s0.CallHandler;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

public final class BridgeCallHandler implements CallHandler {

    public final int mode;
    public final MainActivity activity;

    public BridgeCallHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void handleCall(CallPayload call, ResultCallback result) throws PackageManager.NameNotFoundException {
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(call, "call");
                if (!Intrinsics.areEqual((String) call.first, "openLogin")) {
                    result.notImplemented();
                    break;
                }
                try {
                    // A non-String argument, including null, is treated the same as a missing URL.
                    Object arg = call.second;
                    String urlString = arg instanceof String ? (String) arg : null;
                    if (urlString == null) {
                        // Every validation failure throws IllegalArgumentException and lands in
                        // the single catch below. The caller therefore sees one error code and
                        // cannot tell which check failed.
                        throw new IllegalArgumentException();
                    }
                    // Length is capped before parsing, so an oversized argument is rejected
                    // without building a Uri.
                    if (urlString.length() > 2048) {
                        throw new IllegalArgumentException();
                    }
                    Uri uri = Uri.parse(urlString);
                    // The scheme must be exactly "https"; "http", a relative URL or a null scheme
                    // all fail.
                    if (!Intrinsics.areEqual(uri.getScheme(), "https")) {
                        throw new IllegalArgumentException();
                    }
                    String host = uri.getHost();
                    // The check rejects an empty host, any user-info such as "user@host" and any
                    // fragment, even an empty one.
                    if (host == null || host.length() == 0 || uri.getUserInfo() != null || uri.getFragment() != null) {
                        throw new IllegalArgumentException();
                    }
                    // matches() must cover the whole path. The leading ".*" allows any prefix, but
                    // the path must end in "/api/auth/browser/" plus exactly 32 lowercase hex
                    // digits; 31 digits or uppercase hex fail.
                    Pattern pattern1 = Pattern.compile(".*/api/auth/browser/[a-f0-9]{32}");
                    Intrinsics.checkNotNullExpressionValue(pattern1, "compile(...)");
                    String path = uri.getPath();
                    if (path == null) {
                        path = "";
                    }
                    if (!pattern1.matcher(path).matches()) {
                        throw new IllegalArgumentException();
                    }
                    Set queryParams = uri.getQueryParameterNames();
                    Set expectedParams = Collections.singleton("state");
                    Intrinsics.checkNotNullExpressionValue(expectedParams, "singleton(...)");
                    // The query must name exactly one parameter, "state". An extra parameter or no
                    // query fails, while a repeated "state" still collapses to the one-name set.
                    if (!Intrinsics.areEqual(queryParams, expectedParams)) {
                        throw new IllegalArgumentException();
                    }
                    // The state value must be 32 to 128 characters drawn from letters, digits,
                    // underscore and hyphen.
                    Pattern pattern2 = Pattern.compile("[A-Za-z0-9_-]{32,128}");
                    Intrinsics.checkNotNullExpressionValue(pattern2, "compile(...)");
                    String stateParam = uri.getQueryParameter("state");
                    if (stateParam == null) {
                        stateParam = "";
                    }
                    if (!pattern2.matcher(stateParam).matches()) {
                        throw new IllegalArgumentException();
                    }
                    MainActivity mainActivity = this.activity;
                    // The validated Uri is launched as-is. A failure to find a browser is caught
                    // and reported with the same error as a bad URL.
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", uri));
                    result.success(null);
                } catch (Exception e) {
                    result.error("NETWORK_IDENTITY_BROWSER", "Не удалось открыть браузер для входа TAKSOFON", null);
                }
                break;
            case 1:
                {
                    Intrinsics.checkNotNullParameter(call, "call");
                    String cmd = (String) call.first;
                    // A null method name cannot be switched on, so it is answered as not
                    // implemented before the switch.
                    if (cmd == null) {
                        result.notImplemented();
                    } else {
                        switch (cmd) {
                            case "openBrowser":
                                try {
                                    MainActivity mainActivity = this.activity;
                                    String baseUrl = (String) call.argument("base_url");
                                    String strDownloadEndpointUri = baseUrl == null ? "" : baseUrl;
                                    // Without its final "/" the base's last segment would be replaced,
                                    // as check does it too.
                                    URI uri = new URI(strDownloadEndpointUri.endsWith("/") ? strDownloadEndpointUri : strDownloadEndpointUri + "/");
                                    // The connection is opened and closed at once. Anything it
                                    // throws skips the browser launch and is reported as
                                    // BROWSER_FAILED with the exception's message.
                                    MainActivity.openUpdateConnection(uri).disconnect();
                                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uri.resolve("download/android.apk").toString())));
                                    result.success(null);
                                } catch (Exception e) {
                                    result.error("BROWSER_FAILED", e.getMessage(), null);
                                }
                                break;
                            case "check":
                            case "download":
                                MainActivity mainActivity2 = this.activity;
                                // Both method names go to the same runnable, which receives the
                                // whole call and replies later from the I/O executor.
                                mainActivity2.ioExecutor.execute(new ChannelCallRunnable(call, mainActivity2, result, 0));
                                break;
                            case "install":
                                // Verification runs on the I/O executor; ActivityTask then moves
                                // the install step to the UI thread itself.
                                this.activity.ioExecutor.execute(new ActivityTask(this.activity, result, 1));
                                break;
                            case "state":
                                // Status scans use their own executor, so they do not queue behind
                                // downloads on the I/O executor.
                                this.activity.scanExecutor.execute(new ActivityTask(this.activity, result, 0));
                                break;
                            case "info":
                                // info is answered synchronously as a five-entry map. The package
                                // info is fetched separately for the name and the code.
                                Pair[] pairArr = new Pair[5];
                                MainActivity mainActivity4 = this.activity;
                                pairArr[0] = new Pair("version_name", mainActivity4.installedPackageInfo().versionName);
                                pairArr[1] = new Pair("version_code", MainActivity.versionCodeOf(mainActivity4.installedPackageInfo()));
                                pairArr[2] = new Pair("device", Build.MANUFACTURER + " " + Build.MODEL);
                                pairArr[3] = new Pair("android", Build.VERSION.RELEASE);
                                pairArr[4] = new Pair("sdk", Integer.valueOf(Build.VERSION.SDK_INT));
                                result.success(MapsKt.mapOf(pairArr));
                                break;
                            default:
                                result.notImplemented();
                                break;
                        }
                    }
                    break;
                }
            case 2:
                {
                    Intrinsics.checkNotNullParameter(call, "call");
                    if (!Intrinsics.areEqual((String) call.first, "copyModelKey")) {
                        result.notImplemented();
                    } else {
                        Object arg2 = call.second;
                        String apiKey = arg2 instanceof String ? (String) arg2 : null;
                        // A null argument, more than 1500 characters, or anything other than "sk-"
                        // followed by at least 16 characters from [A-Za-z0-9_-] fails. "sk-" plus
                        // 15 such characters is rejected, and plus 16 is accepted.
                        if (apiKey == null || apiKey.length() > 1500 || !Pattern.compile("^sk-[A-Za-z0-9_-]{16,}$").matcher(apiKey).matches()) {
                            result.error("workspace_clipboard_format", "Некорректный ключ", null);
                        } else {
                            try {
                                ClipData clip = ClipData.newPlainText("Ключ OpenAI API", apiKey);
                                ClipDescription desc = clip.getDescription();
                                PersistableBundle bundle = new PersistableBundle();
                                // The sensitive flag is set on the description before the clip is
                                // published, so the system clipboard UI can hide the content
                                // preview.
                                bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
                                desc.setExtras(bundle);
                                // A missing clipboard service is turned into an exception, so it
                                // reaches the same unavailable-error reply as any other clipboard
                                // failure.
                                ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(ClipboardManager.class);
                                if (clipboard != null) {
                                    clipboard.setPrimaryClip(clip);
                                    result.success(null);
                                } else {
                                    throw new IllegalStateException("Required value was null.");
                                }
                            } catch (Exception e2) {
                                result.error("workspace_clipboard_unavailable", "Буфер обмена недоступен", null);
                            }
                        }
                    }
                    break;
                }
            case 3:
                {
                    Intrinsics.checkNotNullParameter(call, "call");
                    if (!Intrinsics.areEqual((String) call.first, "paths")) {
                        result.notImplemented();
                    } else {
                        String[] strArr2 = Build.SUPPORTED_ABIS;
                        Intrinsics.checkNotNullExpressionValue(strArr2, "SUPPORTED_ABIS");
                        // The whole supported-ABI list is searched, so a device that lists
                        // arm64-v8a anywhere, not only first, is accepted.
                        if (!ArraysKt.contains(strArr2, "arm64-v8a")) {
                            result.error("owner_runtime_unsupported", "Нет компонента для этой платформы", null);
                        } else {
                            try {
                                Pair[] pairArr2 = new Pair[4];
                                // The reply carries protocol version 1, the platform name and two
                                // absolute paths. Neither file's existence is checked here.
                                pairArr2[0] = new Pair("protocol", 1);
                                pairArr2[1] = new Pair("platform", "android-arm64");
                                // The artifact path is built from the app's native library
                                // directory.
                                pairArr2[2] = new Pair("artifact", new File(this.activity.getApplicationInfo().nativeLibraryDir, "libtaksofon_owner.so").getAbsolutePath());
                                MainActivity mainActivity6 = this.activity;
                                pairArr2[3] = new Pair("profile", AppUtils.getNativeOwnerFile(mainActivity6).getAbsolutePath());
                                result.success(MapsKt.mapOf(pairArr2));
                            } catch (Exception e4) {
                                // Only a failure to resolve paths, such as the profile location,
                                // reaches this error; the ABI check above has its own code.
                                result.error("owner_profile_storage", "Закрытый каталог памяти недоступен", null);
                            }
                        }
                    }
                    break;
                }
            default:
                {
                    Intrinsics.checkNotNullParameter(call, "call");
                    if (!Intrinsics.areEqual((String) call.first, "openDeviceLogin")) {
                        result.notImplemented();
                    } else {
                        Uri uri2 = null;
                        try {
                            uri2 = Uri.parse("https://auth.openai.com/codex/device");
                            // A plain VIEW intent replying "regular" is used when no custom-tabs
                            // package is found or the found one lacks support. Otherwise a custom
                            // tab is opened and the reply is "ephemeral".
                            String customTabsPackage = AppUtils.findCustomTabsPackage(this.activity);
                            if (customTabsPackage == null || !AppUtils.supportsCustomTabs(this.activity, customTabsPackage)) {
                                this.activity.startActivity(new Intent("android.intent.action.VIEW", uri2));
                                result.success("regular");
                                break;
                            } else {
                                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                CustomTabsIntent tabIntent = builder.build();
                                Intent intent = tabIntent.intent;
                                // The reply reports which launch path was taken, not whether the
                                // browser honoured the ephemeral-browsing extra.
                                intent.putExtra("androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING", true);
                                Intent intent2 = tabIntent.intent;
                                // Pinning the intent to the package checked above makes sure the
                                // tab opens there rather than in another handler of the URL.
                                intent2.setPackage(customTabsPackage);
                                intent2.setData(uri2);
                                // The builder's animation bundle is passed as the start options.
                                this.activity.startActivity(intent2, tabIntent.startAnimationBundle);
                                result.success("ephemeral");
                                break;
                            }
                        } catch (Exception e5) {
                            result.error("AUTH_BROWSER", "Не удалось открыть браузер для входа", null);
                        }
                    }
                    break;
                }
        }
    }
}
