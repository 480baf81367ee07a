package app.galletro.mobile.core.media

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
