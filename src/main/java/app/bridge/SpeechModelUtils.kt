/*
 * Groups static helpers for an Android Flutter host. Most of the code keeps a speech model file in
 * a private runtime folder. prepareModel holds ActivityExecutor.LOCK and first tries
 * getBundledModelPath, which reuses a verified copy or copies the bundled asset. If neither
 * exists, it downloads and checks an archive. Both paths write through writeModelFile, which
 * stages a .part file and checks it with verifyModelChecksum before the rename. The rest are small
 * bridges: display metrics, notification-permission compatibility, reflective plugin registration,
 * JSON wrapping and error lists.
 */
package app.bridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Rect
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.WindowInsetsCompat
import dev.ralvira.masterskaya_network.MainActivity
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Method
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base type whose subclasses supply a value, a keyed copy and a reaction to activity changes;
 * setActive does nothing unless overridden.
 */
abstract class SpeechModelUtils {
    open fun setActive(active: Boolean) {}

    abstract fun getValue(): Any?

    abstract fun copyWithKey(key: String, newValue: Function1<*, *>): SpeechModelUtils

    abstract fun onActiveChanged(active: Boolean)

    companion object {
        // These are exposed as plain static fields, so Java callers can read and assign them
        // directly; they start at 0 and null.
        @JvmField
        var traceTag: Long = 0L

        @JvmField
        var traceMethod: Method? = null

        @JvmField
        var secondaryTraceMethod: Method? = null

        @JvmField
        var fallbackTraceMethod: Method? = null

        /**
         * Attaches [exception] to [e] as a suppressed exception, going through reflection on old runtimes.
         */
        @JvmStatic
        fun addSuppressedCompat(e: Throwable, exception: Throwable) {
            // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, so
            // passing the same object twice is silently ignored here.
            if (e !== exception) {
                val sdkVersion: Int? = android.os.Build.VERSION.SDK_INT
                // A null version falls through to the direct addSuppressed call below.
                if (sdkVersion != null) {
                    if (sdkVersion < 19) {
                        val method: Method? = Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
                        if (method != null) {
                            method.invoke(e, exception)
                            return
                        }
                        return
                    }
                }
                e.addSuppressed(exception)
            }
        }

        /**
         * Returns the verified local model, copying it from the bundled assets when needed,
         * or null when no bundled model exists.
         */
        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun getBundledModelPath(activity: MainActivity): String? {
            // The JVM monitor is reentrant, so prepareModel can call this while already holding
            // the same lock without deadlocking.
            synchronized(ActivityExecutor.LOCK) {
                val file = File(getRuntimeDir(activity), "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe.bin")
                // A copy that already passes the size, location and hash checks is reused, so the
                // asset is copied only when no valid file exists.
                if (verifyModelChecksum(activity, file)) {
                    return file.path
                }
                return try {
                    activity.assets.open("flutter_assets/assets/asr/ggml-base.bin").use {
                        // writeModelFile throws if the asset's bytes fail verification, so a bad
                        // asset surfaces as an exception, not as null.
                        writeModelFile(activity, it)
                    }
                } catch (e: FileNotFoundException) {
                    // Only a missing asset maps to null; prepareModel treats that null as the
                    // signal to download.
                    null
                }
            }
        }

        /**
         * Reports the maximum window size of the activity behind [context] and its display
         * density to the engine.
         */
        @JvmStatic
        fun updateDisplayMetrics(context: Context, engine: k0.ControlEngine) {
            // findActivity unwraps ContextWrapper layers; with no Activity behind the context,
            // nothing is reported.
            val activity: Activity? = findActivity(context)
            if (activity != null) {
                // From API 30 the maximum window bounds are used; older devices use the real
                // display size placed at the origin, for example 1080x2400 becomes Rect(0, 0,
                // 1080, 2400).
                val activityBounds: Rect = if (android.os.Build.VERSION.SDK_INT >= 30) {
                    activity.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
                } else {
                    val display: android.view.Display =
                        (activity.getSystemService("window") as WindowManager).defaultDisplay
                    val size = Point()
                    display.getRealSize(size)
                    Rect(0, 0, size.x, size.y)
                }

                val insets: WindowInsetsCompat
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    if (android.os.Build.VERSION.SDK_INT < 30) {
                        throw Exception("Incompatible SDK version")
                    }
                    insets = WindowInsetsCompat.toWindowInsetsCompat(activity.windowManager.maximumWindowMetrics.windowInsets)
                } else {
                    insets = if (android.os.Build.VERSION.SDK_INT >= 30) {
                        WindowInsetsCompat.Builder()
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= 29) {
                            WindowInsetsCompat.Builder()
                        } else {
                            WindowInsetsCompat.Builder()
                        }
                    }.build()
                }

                val left = activityBounds.left
                val top = activityBounds.top
                val right = activityBounds.right
                val bottom = activityBounds.bottom
                // These checks keep width and height from going negative before they are converted
                // to floats.
                require(left <= right) {
                    "Left must be less than or equal to right, left: $left, right: $right"
                }
                require(top <= bottom) {
                    "top must be less than or equal to bottom, top: $top, bottom: $bottom"
                }
                // For bounds (0, 0, 1080, 2400) this yields width 1080f and height 2400f, sent
                // with the context's display density.
                val width = Rect(left, top, right, bottom).width().toFloat()
                val height = Rect(left, top, right, bottom).height().toFloat()
                val density = context.resources.displayMetrics.density
                engine.flutterJNI.updateDisplayMetrics(0, width, height, density)
            }
        }

        @JvmStatic
        fun checkPermission(activity: Activity, permission: String): Int {
            // Before API 33, POST_NOTIFICATIONS is not a runtime permission, so its result comes
            // from the app-level notification switch instead of the system permission check.
            if (android.os.Build.VERSION.SDK_INT < 33 &&
                android.text.TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)
            ) {
                return if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                    PackageManager.PERMISSION_GRANTED
                } else {
                    PackageManager.PERMISSION_DENIED
                }
            }
            // All other permissions are checked against this process's own pid and uid.
            return activity.checkPermission(
                permission,
                android.os.Process.myPid(),
                android.os.Process.myUid()
            )
        }

        @JvmStatic
        fun wrapFailure(exception: Throwable): z0.Failure {
            return z0.Failure(exception)
        }

        @JvmStatic
        fun formatValueMessage(value: Any, type: String): String {
            return type + " value: " + value
        }

        @JvmStatic
        fun getRuntimeDir(activity: MainActivity): File {
            val directory = File(activity.filesDir, "speech-runtime")
            // mkdirs does nothing when the folder already exists, so callers may ask for the
            // folder repeatedly.
            directory.mkdirs()
            return directory
        }

        @JvmStatic
        fun findActivity(context: Context?): Activity? {
            // Recursion ends at null, at an Activity, or at a context that is not a
            // ContextWrapper.
            if (context == null) {
                return null
            }
            if (context is Activity) {
                return context
            }
            if (context is ContextWrapper) {
                // For example, a ContextThemeWrapper around an Activity resolves to that Activity
                // after one step through baseContext.
                return findActivity(context.baseContext)
            }
            return null
        }

        @JvmStatic
        fun handleReflectionError(methodName: String, exception: Exception) {
            // A failure inside the invoked method is rethrown: a RuntimeException cause as-is, any
            // other cause wrapped in a RuntimeException.
            if (exception is java.lang.reflect.InvocationTargetException) {
                throw when (val cause = exception.cause) {
                    is RuntimeException -> cause
                    else -> RuntimeException(cause)
                }
            } else {
                // Other reflection failures, such as a missing method, are only logged at verbose
                // level and then swallowed.
                android.util.Log.v("Trace", "Unable to call $methodName via reflection", exception)
            }
        }

        @JvmStatic
        fun parseVersion(s: String?): v.Version? {
            if (s != null) {
                // Blank strings get null without reaching the pattern.
                if (!s.isBlank()) {
                    // Major, minor and patch are all required; only the suffix after '-' is
                    // optional. "1.2.3-beta" gives 1, 2, 3 and "beta", while "1.2" does not match
                    // and yields null.
                    val matcher = java.util.regex.Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(s)
                    if (!matcher.matches()) {
                        return null
                    }

                    val s1 = matcher.group(1) ?: return null
                    val major = java.lang.Integer.parseInt(s1)
                    val s2 = matcher.group(2) ?: return null
                    val minor = java.lang.Integer.parseInt(s2)
                    val s3 = matcher.group(3) ?: return null
                    val patch = java.lang.Integer.parseInt(s3)
                    // Without a suffix the description is the empty string rather than null.
                    val description = if (matcher.group(4) != null) matcher.group(4) else ""
                    return v.Version(major, minor, patch, description)
                }
            }

            return null
        }

        /**
         * Returns the local model, downloading and unpacking the model archive when no valid
         * local copy exists.
         */
        @JvmStatic
        @Throws(IOException::class, InterruptedException::class, NoSuchAlgorithmException::class)
        fun prepareModel(
            activity: MainActivity,
            callback: ProgressMapHandler?
        ): String? {
            synchronized(ActivityExecutor.LOCK) {
                var downloadedModelPath: String? = getBundledModelPath(activity)
                if (downloadedModelPath == null) {
                    // Reached only when no bundled model exists; the downloaded archive is then
                    // checked strictly before its model is used.
                    val file = VerifiedDownloader(activity).download(
                        "https://www.exampleapp.example/workshop/api/desktop-updates/artifacts/de9febc7ebdde617e57fa2e022b8ddcd138fcbdbd8b1e588f1110508bbd185d1.zip",
                        "de9febc7ebdde617e57fa2e022b8ddcd138fcbdbd8b1e588f1110508bbd185d1",
                        133317894L,
                        "Модель распознавания речи exampleapp",
                        30_000L,
                        { callback?.invoke(it) },
                    )
                    ZipFile(file).use { zip ->
                        val expectedEntries = setOf(
                            "model/ggml-base.bin",
                            "licenses/whisper-cpp-LICENSE.txt",
                            "licenses/whisper-model-LICENSE.txt",
                        )
                        val entries = zip.entries().iterator().asSequence().map { it.name }.toList()
                        // The size check rejects archives with repeated entry names, which would
                        // still produce an equal set; for example four entries with one duplicate
                        // name fail.
                        require(entries.toSet() == expectedEntries && entries.size == 3) {
                            "Неверный состав модели"
                        }
                        val model = zip.getEntry("model/ggml-base.bin")
                        // This compares the archive's declared uncompressed size with the expected
                        // byte count; writeModelFile separately enforces the bytes actually read.
                        require(model.size == 147_951_465L) {
                            "Неверный размер модели"
                        }
                        // The model is streamed straight from the archive into the staged file, so
                        // it is never unpacked elsewhere on disk.
                        downloadedModelPath = zip.getInputStream(model).use { writeModelFile(activity, it) }
                    }
                    // The archive is removed once its model has been written.
                    file.delete()
                }
                return downloadedModelPath
            }
        }

        @JvmStatic
        fun registerGeneratedPlugins(flutterEngine: k0.ControlEngine) {
            // Reflection lets a missing or failing generated registrant be logged instead of
            // crashing engine start-up.
            try {
                val clazz = GeneratedPluginRegistrant::class.java
                val method = clazz.getDeclaredMethod("registerWith", k0.ControlEngine::class.java)
                method.invoke(null, flutterEngine)
            } catch (e: Exception) {
                android.util.Log.e(
                    "GeneratedPluginsRegister",
                    "Tried to automatically register plugins with FlutterEngine ($flutterEngine) but could not find or invoke the GeneratedPluginRegistrant."
                )
                android.util.Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
            }
        }

        @JvmStatic
        fun requestPermissionsCompat(activity: Activity, permissions: Array<String>, requestCode: Int) {
            // Indices of permissions to drop are collected first, so the filtered array can be
            // sized exactly.
            val indicesToRemove = java.util.HashSet<Int>()

            permissions.indices.forEach { i ->
                val permission = permissions[i]

                // An empty entry aborts the whole request with IllegalArgumentException before
                // anything is filtered.
                require(!android.text.TextUtils.isEmpty(permission)) {
                    "Permission request for permissions ${java.util.Arrays.toString(permissions)} must not contain null or empty values"
                }
                // Below API 33, POST_NOTIFICATIONS is removed because it cannot be requested at
                // runtime there.
                if ((android.os.Build.VERSION.SDK_INT < 33) && android.text.TextUtils.equals(permission, Manifest.permission.POST_NOTIFICATIONS)) {
                    indicesToRemove.add(i)
                }
            }

            val size: Int = indicesToRemove.size
            @Suppress("UNCHECKED_CAST")
            val filteredPermissions: Array<String?> = if (size > 0) {
                arrayOfNulls(permissions.size - size)
            } else {
                // With nothing to drop, the original array is passed on unchanged.
                permissions as Array<String?>
            }

            if (size > 0) {
                // If every entry was dropped, no request is made at all; for example,
                // [POST_NOTIFICATIONS] on API 32 returns here.
                if (size == permissions.size) {
                    return
                }
                var modifiedIndex = 0
                // For example, [CAMERA, POST_NOTIFICATIONS] on API 32 leaves a one-element array
                // holding CAMERA, keeping the original order.
                permissions.indices.forEach { i2 ->
                    if (!indicesToRemove.contains(i2)) {
                        filteredPermissions[modifiedIndex++] = permissions[i2]
                    }
                }
            }

            ActivityCompat.requestPermissions(activity, filteredPermissions, requestCode)
        }

        /**
         * Copies [input] into a temporary file, verifies it and moves it over the model file.
         */
        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun writeModelFile(
            activity: MainActivity,
            input: InputStream
        ): String {
            val runtimeDir = getRuntimeDir(activity)
            val model = File(
                runtimeDir,
                "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe.bin"
            )
            // Data is written to a separate .part name, so the live model file is replaced only
            // after the new bytes are verified.
            val partial = File(
                runtimeDir,
                "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe.part"
            )

            // Comparing canonical paths keeps the staged file inside the runtime folder even if
            // the path resolves through links.
            require(partial.canonicalFile.parentFile == runtimeDir.canonicalFile) {
                "Недопустимая папка модели"
            }

            try {
                partial.outputStream().use {
                    var size = 0L

                    val buffer = ByteArray(64 * 1024)

                    while (true) {
                        val length = input.read(buffer)

                        if (length < 0) {
                            break
                        }

                        size += length

                        // The count is checked on every chunk, so an oversized stream fails as
                        // soon as it passes the limit instead of filling storage.
                        require(size <= 147_951_465L) {
                            "Некорректный размер модели"
                        }

                        it.write(buffer, 0, length)
                    }

                    // The data is synced to storage before hashing and renaming, so a completed
                    // rename refers to fully written bytes.
                    it.fd.sync()
                }

                // verifyModelChecksum also requires the exact length, so a stream that ended early
                // fails here.
                require(verifyModelChecksum(activity, partial)) {
                    "Контрольная сумма модели не совпадает"
                }

                // Any old model is deleted first because the rename below fails on some
                // filesystems when the target exists.
                require(!model.exists() || model.delete()) {
                    "Не удалось заменить модель"
                }

                check(partial.renameTo(model)) {
                    "Не удалось сохранить модель"
                }
            } catch (e: Throwable) {
                // On any failure, including size or checksum errors, the partial file is removed
                // and the original exception is rethrown.
                partial.delete()

                throw e
            }

            partial.delete()

            return model.path
        }

        @JvmStatic
        fun rethrowIfFailure(o: Any?) {
            // Only a z0.Failure value triggers a throw, of its exception; null and any other value
            // pass through silently.
            if (o is z0.Failure) {
                throw o.exception
            }
        }

        @JvmStatic
        fun truncateTo127(s: String): String {
            // For example, a 200-character string is cut to its first 127 characters, and one of
            // 127 or fewer is returned as is.
            return if (s.length <= 127) {
                s
            } else {
                s.substring(0, 127)
            }
        }

        /**
         * Checks that [file] lies in the runtime folder and has the expected size and SHA-256 hash.
         */
        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun verifyModelChecksum(
            activity: MainActivity,
            file: File
        ): Boolean {
            // The cheap checks come first, so a missing, wrong-sized or misplaced file is rejected
            // without reading its contents.
            if (!file.isFile) {
                return false
            }

            if (file.length() != 147_951_465L) {
                return false
            }

            // The file must sit directly in the runtime folder once links are resolved, matching
            // the rule writeModelFile uses.
            if (file.canonicalFile.parentFile != getRuntimeDir(activity).canonicalFile) {
                return false
            }

            val digest = java.security.MessageDigest.getInstance("SHA-256")

            // The file is hashed in 64 KiB chunks, so the large model is never held in memory at
            // once.
            file.inputStream().use {
                val buffer = ByteArray(64 * 1024)

                while (true) {
                    val length = it.read(buffer)

                    if (length < 0) {
                        break
                    }

                    digest.update(buffer, 0, length)
                }
            }

            // Each byte becomes two lowercase hex digits; Java's formatter treats a Byte as
            // unsigned for %x, so -1 becomes "ff".
            val actual = digest.digest().joinToString("") { "%02x".format(it) }

            // The comparison is case-sensitive and matches the lowercase output above.
            return actual == "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe"
        }

        /**
         * Converts [value] into a value that can be stored in org.json containers, or null if it cannot be.
         */
        @JvmStatic
        fun wrapJson(value: Any?): Any? {
            return when {
                value == null -> {
                    // Kotlin null becomes JSONObject.NULL, so it still takes a slot inside arrays.
                    return JSONObject.NULL
                }

                // Values that are already JSON containers or JSON null are returned without
                // copying.
                value is JSONArray || value is JSONObject || value == JSONObject.NULL -> {
                    return value
                }

                else -> try {
                    when {
                        // Collections and arrays are converted element by element through this
                        // same method, so nested structures are wrapped recursively.
                        value is Collection<*> -> JSONArray().apply {
                            value.forEach {
                                put(wrapJson(it))
                            }
                        }

                        value.javaClass.isArray -> JSONArray().apply {
                            repeat(java.lang.reflect.Array.getLength(value)) {
                                put(wrapJson(java.lang.reflect.Array.get(value, it)))
                            }
                        }

                        value is Map<*, *> -> JSONObject().apply {
                            value.entries.forEach {
                                // A map key that is not a String throws ClassCastException, which
                                // the catch turns into a null result for the whole map.
                                put(
                                    it.key as String, wrapJson(it.value)
                                )
                            }
                        }

                        // Primitive wrappers and strings are returned unchanged because org.json
                        // stores them directly.
                        value is Boolean -> value
                        value is Byte -> value
                        value is Char -> value
                        value is Double -> value
                        value is Float -> value
                        value is Int -> value
                        value is Long -> value
                        value is Short -> value
                        value is String -> value
                        // Other java.* types become their string form, for example a BigDecimal;
                        // classes outside java.* yield null.
                        value.javaClass.`package`.name.startsWith("java.") -> value.toString()
                        else -> null
                    }
                } catch (e: Exception) {
                    return null
                }
            }
        }

        @JvmStatic
        fun wrapError(e: Throwable): ArrayList<String> {
            // The list holds the exception's text, its simple class name and a line combining the
            // cause with the full stack trace.
            return arrayListOf(
                e.toString(),
                e.javaClass.simpleName,
                "Cause: ${e.cause}, Stacktrace: ${android.util.Log.getStackTraceString(e)}",
            )
        }
    }
}
