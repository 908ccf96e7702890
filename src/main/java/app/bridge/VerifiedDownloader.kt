/*
 * Downloads a file through Android's DownloadManager into an app-specific directory, and returns
 * it only after its length and SHA-256 digest match the caller's values. download first returns an
 * already verified copy. Otherwise, under the shared LOCK, it reuses or enqueues a system download
 * and records that download's id, URL and size in preferences keyed by the hash. It then polls
 * progress every half second and passes each snapshot to the listener, until the system reports
 * success or failure, the download stalls, or thirty minutes pass. A finished .part file is
 * verified and then renamed to the .bin name.
 */
package app.bridge

import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import java.io.File
import java.security.MessageDigest
import java.util.regex.Pattern

class VerifiedDownloader(val context: Context) {
    val downloadManager: DownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Holds the keys "<hash>.id", "<hash>.url" and "<hash>.size" for each hash; a missing id reads
     * as -1.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("verified_downloads_v1", Context.MODE_PRIVATE)

    /**
     * Recreates the directory on every call and throws when external storage is unavailable.
     */
    fun downloadDir(): File = context.getExternalFilesDir(null)?.resolve("verified-downloads")?.apply { mkdirs() } ?: error("Хранилище загрузок недоступно")
    fun storedDownloadId(sha256: String): Long = prefs.getLong("$sha256.id", -1L)

    /**
     * Returns false without hashing when the file is missing, has the wrong length, or canonically
     * resolves outside the download directory. The digest is compared as lowercase hex, the only
     * form download accepts.
     */
    fun isVerified(file: File, sha256: String, size: Long): Boolean {
        if (!file.isFile || file.length() != size || file.canonicalFile.parentFile != downloadDir().canonicalFile) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) } }
        return digest.digest().joinToString("") { "%02x".format(it) } == sha256
    }

    fun download(url: String, sha256: String, size: Long, title: String, stallTimeoutMs: Long?, listener: (Map<String, Any>) -> Unit): File {
        // The hash must be 64 lowercase hex characters, and the size must be between 1 byte and
        // 200 MiB (209,715,200 bytes).
        require(Pattern.compile("[a-f0-9]{64}").matcher(sha256).matches() && size in 1..200 * 1024 * 1024) { "Неверное описание загрузки" }
        val parsed = Uri.parse(url)
        // Plain http is accepted only for loopback hosts, and URLs carrying user info or a
        // fragment are rejected.
        require(parsed.userInfo == null && parsed.fragment == null && (parsed.scheme == "https" || (parsed.scheme == "http" && parsed.host in listOf("127.0.0.1", "localhost")))) { "Нужен защищённый адрес загрузки" }
        val resource = downloadDir().resolve("$sha256.bin")
        if (isVerified(resource, sha256, size)) return resource
        // Looking up, validating and enqueuing all happen under one lock, so concurrent callers
        // for the same hash see a single consistent record.
        val downloadId = synchronized(LOCK) {
            fun startedId(): Long {
                var id = storedDownloadId(sha256)
                // Without a stored id, this scans every DownloadManager row for one with the same
                // destination and source URL; when several match, the last one wins.
                if (id < 0) downloadManager.query(DownloadManager.Query())?.use { cursor -> while (cursor.moveToNext()) if (cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)) == Uri.fromFile(partFile(sha256)).toString() && cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) == url) id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
                return id
            }
            var id = startedId()
            if (id > 0) {
                // The stored URL and size default to the current ones, so the check fails only
                // when a different record is already stored.
                require(prefs.getString("$sha256.url", url) == url && prefs.getLong("$sha256.size", size) == size) { "Загрузка привязана к другому файлу" }
                // 0 means DownloadManager no longer knows this download
                val state = downloadManager.query(DownloadManager.Query().setFilterById(id))?.use { cursor -> if (cursor.moveToFirst()) { require(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) == url) { "Изменился адрес загрузки" }; require(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)) == Uri.fromFile(partFile(sha256)).toString()) { "Изменился файл загрузки" }; cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) } else 0 } ?: 0
                // A failed download, a row that has vanished, or a success with no file on disk
                // drops the system record and the partial file, so a fresh download starts below.
                if (state == DownloadManager.STATUS_FAILED || state == 0 || state == DownloadManager.STATUS_SUCCESSFUL && !partFile(sha256).isFile) { downloadManager.remove(id); partFile(sha256).delete(); id = -1L }
            }
            if (id < 0) {
                // A leftover .part file with no live download is refused rather than overwritten.
                require(!partFile(sha256).exists()) { "Незавершённая загрузка требует проверки. Готовый файл сохранён" }
                // The URL and size binding is committed before enqueueing, so it exists before the
                // system writes any bytes.
                check(prefs.edit().putString("$sha256.url", url).putLong("$sha256.size", size).commit()) { "Не удалось сохранить загрузку" }
                id = downloadManager.enqueue(DownloadManager.Request(parsed).setTitle(title).setDescription("taksofon — загрузка продолжится при выключенном экране").setAllowedOverMetered(true).setAllowedOverRoaming(false).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).setDestinationUri(Uri.fromFile(partFile(sha256))))
            }
            check(prefs.edit().putLong("$sha256.id", id).putString("$sha256.url", url).putLong("$sha256.size", size).commit()) { "Не удалось сохранить номер загрузки" }
            id
        }
        val overallTimeoutMs = 30 * 60 * 1000L
        val overallDeadline = SystemClock.elapsedRealtime() + overallTimeoutMs
        // lastBytes starts at -1, so the first poll, even at 0 bytes, counts as progress and
        // starts the stall clock.
        var lastNativeAt = SystemClock.elapsedRealtime(); var lastBytes = -1L
        while (SystemClock.elapsedRealtime() < overallDeadline) {
            val now = SystemClock.elapsedRealtime()
            val p = getDownloadProgress(sha256)
            listener(p)
            // An empty progress map gives 0 bytes and a null status, and the null status ends the
            // call with an error below.
            val bytes = p["downloaded"] as? Long ?: 0L
            if (bytes > lastBytes) { lastNativeAt = now; lastBytes = bytes }
            // Receiving more bytes than declared means the content differs, so the system download
            // is cancelled.
            if (bytes > size) {
                downloadManager.remove(downloadId)
                error("Размер загрузки не совпадает")
            }
            when (p["status"]) {
                // The file is re-verified under the lock, because another caller may already have
                // moved the part file into place.
                DownloadManager.STATUS_SUCCESSFUL -> synchronized(LOCK) {
                    if (isVerified(resource, sha256, size)) return resource
                    // A mismatching part file is removed along with its id, so the next call
                    // enqueues a new download.
                    if (!isVerified(partFile(sha256), sha256, size)) {
                        downloadManager.remove(downloadId)
                        prefs.edit().remove("$sha256.id").commit()
                        partFile(sha256).delete()
                        error("Контрольная сумма загрузки не совпадает")
                    }
                    synchronized(LOCK) { if (!isVerified(resource, sha256, size)) { require(!resource.exists() || resource.delete()) { "Не удалось заменить файл" }; check(partFile(sha256).renameTo(resource)) { "Не удалось сохранить загрузку" } } }
                    return resource
                }
                DownloadManager.STATUS_FAILED -> error("Android прервал загрузку. Повторите: готовые файлы сохраняются")
                null -> error("Состояние загрузки недоступно. Проверьте интернет и повторите")
            }
            // The stall is measured from the last byte increase. For example, with 60000 ms and no
            // new bytes for a minute, the call stops while the system download carries on.
            if (stallTimeoutMs != null && now - lastNativeAt >= stallTimeoutMs) throw ActionStateException()
            Thread.sleep(500)
        }
        // Reaching the deadline leaves the system download running, and the stored id lets a later
        // call resume watching it.
        error("Загрузка остаётся в Android. Вернитесь позже: повторно начинать её не нужно")
    }

    fun partFile(sha256: String): File = downloadDir().resolve("$sha256.part")

    /**
     * Reads the row for the stored id and maps its status to a phase; the total is the stored
     * size, or 0 when none is stored.
     */
    fun getDownloadProgress(sha256: String): Map<String, Any> {
        val id = storedDownloadId(sha256)
        if (id < 0) return emptyMap()
        val cursor = downloadManager.query(DownloadManager.Query().setFilterById(id)) ?: return emptyMap()
        cursor.use {
            if (!it.moveToFirst()) return emptyMap()
            val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            // Negative byte counts are clamped to 0.
            val downloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)).coerceAtLeast(0L)
            val phase = when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> "verifying"
                DownloadManager.STATUS_PAUSED -> "paused"
                DownloadManager.STATUS_FAILED -> "error"
                else -> "downloading"
            }
            return mapOf("phase" to phase, "downloaded" to downloaded, "total" to prefs.getLong("$sha256.size", 0L), "status" to status)
        }
    }

    /**
     * LOCK is shared by every instance, so the download directory and preference updates are
     * serialised across the whole process.
     */
    companion object {
        @JvmField
        val LOCK = Any()
    }
}
