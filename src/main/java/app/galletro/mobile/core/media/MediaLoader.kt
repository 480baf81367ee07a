package app.galletro.mobile.core.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import app.galletro.mobile.core.net.GalletroClient
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Loads a gallery image into a Compose-drawable [ImageBitmap], but videos are never
 * decoded here — they're opened externally instead, see below. Uses the
 * authenticated [client] to download the media bytes and decodes them itself,
 * keeping decoded images in a small LRU cache so scrolling the gallery back and
 * forth doesn't re-download and re-decode.
 *
 * Videos are not decoded here: [openExternally] downloads the file to a real cache
 * file first, then hands that local file to the platform's own external viewer
 * (via a [FileProvider] content URI).
 */
class MediaLoader(private val context: Context, private val client: GalletroClient) {
    private val lock = Mutex()
    /**
     * Access-ordered LinkedHashMap (third argument true), so reads count as use and the least
     * recently viewed image is evicted once more than MAX_CACHED_IMAGES are held. Every access
     * reorders entries, so reads also go through lock.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>) =
            size > MAX_CACHED_IMAGES
    }

    suspend fun image(path: String): ImageBitmap? {
        // A cache hit returns without downloading. Two callers missing the same path both fetch
        // and decode, and the later one overwrites the entry.
        lock.withLock { cache[path] }?.let { return it }
        val bytes = client.fetchMedia(path) ?: return null
        val bitmap = withContext(Dispatchers.Default) {
            // A decode that throws or returns null both end up as a null result, and nothing is
            // cached, so a later call retries the download.
            runCatching { decodeBounded(bytes) }.getOrNull()
        } ?: return null
        val imageBitmap = bitmap.asImageBitmap()
        lock.withLock { cache[path] = imageBitmap }
        return imageBitmap
    }

    /**
     * Downloads the whole file to the app's cache dir and hands it to the platform's
     * own external viewer. [onProgress] is passed on to the download as it streams in.
     * Returns false if the download fails, there's no usable cache dir, or no app can
     * handle the file — the caller should show its own error message.
     */
    suspend fun openExternally(
        path: String,
        mimeType: String,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): Boolean = withContext(Dispatchers.IO) {
        val file = cacheFile(path, mimeType) ?: return@withContext false
        if (!client.downloadMediaTo(path, file, onProgress)) return@withContext false
        launchViewer(file, mimeType)
    }

    /**
     * Downloads the file and opens the standard Android share sheet so the user can
     * send it on to another app. Returns false on any failure.
     */
    suspend fun share(path: String, mimeType: String): Boolean = withContext(Dispatchers.IO) {
        val file = cacheFile(path, mimeType) ?: return@withContext false
        if (!client.downloadMediaTo(path, file)) return@withContext false
        try {
            val uri = FileProvider.getUriForFile(context, "app.galletro.mobile.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(send, "مشاركة").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Exception) { false }
    }

    /**
     * A video downloads with progress in percent and opens in the viewer; an image is shared.
     * Returns false on any failure.
     */
    suspend fun openOrShare(path: String, isVideo: Boolean, title: String, onProgress: (Int) -> Unit): Boolean =
        if (isVideo) {
            openExternally(path, "video/mp4") { done, total ->
                if (total > 0) onProgress((done * 100 / total).toInt())
            }
        } else {
            share(path, "image/png")
        }

    /** A stable cache file for this gallery path, used by both [openExternally] and [share]. */
    private fun cacheFile(path: String, mimeType: String): File? = try {
        val dir = File(context.cacheDir, "media").also { it.mkdirs() }
        // Anything not starting with "video" gets "png", whatever its actual type.
        val ext = if (mimeType.startsWith("video")) "mp4" else "png"
        // The name comes only from path.hashCode(), so repeat calls for one path reuse and
        // overwrite the same file. Two paths with equal hashes and extension share a file.
        File(dir, "galletro-${Integer.toHexString(path.hashCode())}.$ext")
    } catch (_: Exception) { null }

    private fun launchViewer(file: File, mimeType: String): Boolean = try {
        val uri = FileProvider.getUriForFile(context, "app.galletro.mobile.fileprovider", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        true
    } catch (_: Exception) { false }

    /**
     * Decodes at a reduced resolution instead of full size — plenty sharp for the
     * gallery screens, and avoids a full-resolution decode's memory pressure.
     */
    private fun decodeBounded(bytes: ByteArray): Bitmap? {
        // First pass reads only the dimensions into bounds, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles the sample while halving still leaves at least TARGET_WIDTH_PX, so the decoded
        // width never drops below the target. A 4000 px wide image gives sample 2 (2000), then 4
        // (1000 < 1080 stops), so it decodes at 2000 px. Failed bounds leave outWidth at -1 or 0,
        // keeping sample 1.
        while (bounds.outWidth / (sample * 2) >= TARGET_WIDTH_PX) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    companion object {
        private const val TARGET_WIDTH_PX = 1080
        private const val MAX_CACHED_IMAGES = 12
    }
}

/**
 * Upload size ceiling, enforced client-side.
 */
const val MAX_UPLOAD_BYTES = 25L * 1024 * 1024

/**
 * Fully reads a picked `Uri` into memory with an enforced cap. Runs on IO.
 * Streams and aborts as soon as the cap is exceeded; never trusts the
 * provider's declared size alone. Never throws.
 */
suspend fun readPickedFile(context: Context, uri: Uri): PickResult =
    withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            var filename = "ملف"
            var declaredSize = -1L
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    // A null display name keeps the default filename.
                    if (nameIdx >= 0) filename = cursor.getString(nameIdx) ?: filename
                    if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) {
                        declaredSize = cursor.getLong(sizeIdx)
                    }
                }
            }
            // The provider's size is only an early reject; a missing or understated size still
            // goes through the streaming cap below.
            if (declaredSize > MAX_UPLOAD_BYTES) {
                return@withContext PickResult.Rejected(PickFailure.TOO_LARGE)
            }

            val stream = resolver.openInputStream(uri)
                ?: return@withContext PickResult.Rejected(PickFailure.UNREADABLE)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            stream.use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Checked before writing, so the buffer never holds more than the cap; at 25
                    // MiB (26,214,400 bytes) one extra byte rejects.
                    if (total > MAX_UPLOAD_BYTES) {
                        return@withContext PickResult.Rejected(PickFailure.TOO_LARGE)
                    }
                    out.write(buffer, 0, read)
                }
            }

            val bytes = out.toByteArray()
            // An empty read is treated as unreadable rather than returned as a zero-byte file.
            if (bytes.isEmpty()) {
                return@withContext PickResult.Rejected(PickFailure.UNREADABLE)
            }
            // Falls back to a generic binary type when the provider reports none.
            val mime = resolver.getType(uri) ?: "application/octet-stream"
            PickResult.Ok(PickedFile(filename, mime, bytes))
        } catch (e: Throwable) {
            PickResult.Rejected(PickFailure.UNREADABLE)
        }
    }
