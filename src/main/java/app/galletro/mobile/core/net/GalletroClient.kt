package app.galletro.mobile.core.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Galletro backend REST client. Throws [ApiException] on non-2xx responses. */
class GalletroClient {

    // ───── Media ─────

    /**
     * Upload a chat attachment to a conversation as a multipart form. Returns the
     * new asset's id.
     */
    suspend fun uploadAttachment(
        filename: String,
        bytes: ByteArray,
        mimeType: String,
        conversationId: String,
    ): String {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
            "file", filename,
            bytes.toRequestBody(mimeType.toMediaTypeOrNull() ?: "application/octet-stream".toMediaType()),
        ).build()

        // The network call and the body read run on the IO dispatcher, and use closes the response
        // even when this throws.
        val text = withContext(Dispatchers.IO) {
            // Uploads go through the separate upload-specific HTTP client.
            executeWithAuth(boundedHttp) { request("/conversations/$conversationId/attachments").post(multipart).build() }.use { res ->
                val t = res.body?.string().orEmpty()
                // A non-2xx response becomes an ApiException carrying the status code and the
                // detail taken from the body, so callers never receive the raw response.
                if (!res.isSuccessful) throw ApiException(res.code, extractDetail(t))
                t
            }
        }
        // The id comes back as an empty string when the response JSON has no "id" field, and
        // JSONObject throws if the 2xx body is not JSON.
        return JSONObject(text).optString("id")
    }
}
