package app.galletro.mobile.core.net

import android.content.Context
import app.galletro.mobile.core.model.parseStudioReceivers
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Galletro backend client. The access token is captured from the
 * `sample_access` Set-Cookie header and replayed as a Bearer header;
 * the refresh token (`sample_refresh`) drives silent renewal on 401.
 */
class GalletroClient(context: Context, var baseUrl: String) {

    private val tokens = TokenStore(context)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Serializes the refresh flow. The generation counter lets a caller
     * that waited on the lock reuse a refresh another caller just
     * completed instead of refreshing again.
     */
    private val refreshLock = Any()
    @Volatile
    private var refreshGeneration = 0L

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        // No read timeout: streaming responses may stay open indefinitely.
        // One-shot requests use the bounded client below.
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Bounded client for the `call` helper and one-shot requests (auth,
     * media, uploads).
     */
    private val boundedHttp = http.newBuilder()
        .callTimeout(180, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private fun url(path: String) = baseUrl.trimEnd('/') + "/api/v1" + path

    private fun request(path: String): Request.Builder {
        val b = Request.Builder().url(url(path))
        tokens.access?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    private fun bodyOf(body: JsonObject) =
        json.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonType)

    private fun captureTokens(resp: Response) {
        resp.headers("set-cookie").forEach { header ->
            // "name=value; Path=/; HttpOnly; ..."
            val pair = header.substringBefore(';')
            val name = pair.substringBefore('=').trim()
            val value = pair.substringAfter('=', "").trim()
            if (value.isNotEmpty()) {
                when (name) {
                    "sample_access" -> tokens.access = value
                    "sample_refresh" -> tokens.refresh = value
                }
            }
        }
    }

    /**
     * Refresh the access token. Returns true when a usable access token
     * exists afterwards (including the case where another caller already
     * renewed it). Only a definitive server rejection (4xx) clears the
     * stored refresh token — a network failure or 5xx keeps the session
     * so a later retry can recover it. Before clearing, the stored refresh
     * token is re-checked: if it was replaced meanwhile, the rejection
     * belonged to the old session and must not wipe the new one.
     */
    private fun refreshTokens(seenGeneration: Long): Boolean = synchronized(refreshLock) {
        if (refreshGeneration != seenGeneration) return tokens.access != null
        val refresh = tokens.refresh ?: return false
        val req = Request.Builder().url(url("/auth/refresh"))
            .post(ByteArray(0).toRequestBody())
            .header("Cookie", "sample_refresh=$refresh")
            .build()
        val resp = try {
            boundedHttp.newCall(req).execute()
        } catch (_: Exception) {
            return false // network failure — keep the session
        }
        try {
            resp.use {
                return when {
                    it.isSuccessful -> {
                        captureTokens(it)
                        refreshGeneration++
                        true
                    }
                    it.code in 400..499 -> {
                        if (refresh == tokens.refresh) tokens.clear()
                        false
                    }
                    else -> false
                }
            }
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Run an OkHttp call with transparent refresh-on-401: on 401, try to
     * renew the access token once and replay the request. The caller must
     * close the returned response. [client] defaults to the unbounded
     * client for streaming calls; one-shot JSON calls pass [boundedHttp].
     */
    private fun executeWithAuth(
        client: OkHttpClient = http,
        build: () -> Request,
    ): Response {
        val seen = refreshGeneration
        val first = client.newCall(build()).execute()
        if (first.code != 401) return first
        first.close()
        refreshTokens(seen)
        return client.newCall(build()).execute()
    }

    /**
     * executeWithAuth for session-bound streams: [onCall] receives every
     * Call started (initial and retry), so a caller can cancel whichever
     * one is live.
     */
    private fun executeWithAuthCall(
        client: OkHttpClient,
        onCall: (Call) -> Unit,
        build: () -> Request,
    ): Response {
        val seen = refreshGeneration
        val first = client.newCall(build())
        onCall(first)
        val resp = first.execute()
        if (resp.code != 401) return resp
        resp.close()
        refreshTokens(seen)
        val retry = client.newCall(build())
        onCall(retry)
        return retry.execute()
    }

    /** True when there is no stored refresh token — the session is gone. */
    fun sessionExpired(): Boolean = tokens.refresh == null

    private suspend fun call(
        method: String,
        path: String,
        body: JsonObject? = null,
    ): String = withContext(Dispatchers.IO) {
        executeWithAuth(boundedHttp) {
            request(path).method(method, body?.let { bodyOf(it) }).build()
        }.use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, extractDetail(text))
            text
        }
    }

    internal fun extractDetail(raw: String): String = try {
        val obj = json.parseToJsonElement(raw) as? JsonObject
        (obj?.get("error") as? JsonObject)?.get("message")?.jsonPrimitive?.content
            ?: (obj?.get("error") as? JsonPrimitive)?.contentOrNull
            ?: (obj?.get("detail"))?.jsonPrimitive?.content
            ?: raw.take(200)
    } catch (_: Exception) {
        raw.take(200)
    }

    // ── Auth ───────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String): String = withContext(Dispatchers.IO) {
        val body = buildJsonObject { put("email", email); put("password", password) }
        boundedHttp.newCall(
            Request.Builder().url(url("/auth/login")).post(bodyOf(body)).build()
        ).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, extractDetail(text))
            captureTokens(resp)
            text
        }
    }

    suspend fun me(): String = call("GET", "/auth/me")

    suspend fun logout() {
        runCatching { call("POST", "/auth/logout", buildJsonObject { }) }
        tokens.clear()
    }

    fun hasSession() = tokens.refresh != null

    // ── Conversations ──────────────────────────────────────────────────

    suspend fun listConversations(): String = call("GET", "/conversations")

    suspend fun createConversation(): String =
        call("POST", "/conversations", buildJsonObject { })

    suspend fun getConversation(id: String): String = call("GET", "/conversations/$id")

    suspend fun updateConversation(id: String, title: String? = null, pinned: Boolean? = null): String =
        call("PUT", "/conversations/$id", buildJsonObject {
            title?.let { put("title", it) }
            pinned?.let { put("pinned", it) }
        })

    suspend fun pinConversation(id: String, pinned: Boolean): String = updateConversation(id, pinned = pinned)

    suspend fun renameConversation(id: String, title: String): String = updateConversation(id, title = title)

    suspend fun deleteConversation(id: String) {
        call("DELETE", "/conversations/$id")
    }

    // ── Artifacts ──────────────────────────────────────────────────────

    suspend fun listArtifacts(): String = call("GET", "/artifacts")

    suspend fun getArtifact(id: String): String = call("GET", "/artifacts/$id")

    suspend fun renameArtifact(id: String, title: String): String =
        call("PUT", "/artifacts/$id", buildJsonObject { put("title", title) })

    suspend fun artifactVersions(id: String): String = call("GET", "/artifacts/$id/versions")

    suspend fun restoreArtifactVersion(id: String, version: Int): String =
        call("POST", "/artifacts/$id/versions/$version/restore", buildJsonObject { })

    suspend fun deleteArtifact(id: String) {
        call("DELETE", "/artifacts/$id")
    }

    // ── Reports ────────────────────────────────────────────────────────

    suspend fun reportFailure(
        request: String,
        note: String = "",
        context: String = "",
        conversationId: String? = null,
    ): String = call("POST", "/reports", buildJsonObject {
        put("request", request)
        put("note", note)
        put("context", context)
        conversationId?.let { put("conversation_id", it) }
    })

    // ── Integrations ───────────────────────────────────────────────────

    suspend fun integrationsCatalog(): String = call("GET", "/integrations/catalog")

    suspend fun integrationConnections(): String = call("GET", "/integrations")

    suspend fun testIntegration(connectionId: String): String =
        call("POST", "/integrations/$connectionId/test", buildJsonObject { })

    /** Runs the connection test; [IntegrationTest.message] is the backend's verdict. */
    suspend fun integrationTest(connectionId: String): IntegrationTest {
        val obj = JSONObject(testIntegration(connectionId))
        return IntegrationTest(obj.optBoolean("ok"), obj.optString("message"))
    }

    // ── Projects ───────────────────────────────────────────────────────

    suspend fun listProjects(): String = call("GET", "/projects")

    suspend fun createProject(name: String, instructions: String = ""): String =
        call("POST", "/projects", buildJsonObject {
            put("name", name)
            put("instructions", instructions)
        })

    suspend fun updateProject(id: String, name: String? = null, instructions: String? = null): String =
        call("PUT", "/projects/$id", buildJsonObject {
            name?.let { put("name", it) }
            instructions?.let { put("instructions", it) }
        })

    suspend fun deleteProject(id: String) {
        call("DELETE", "/projects/$id")
    }

    suspend fun moveConversation(conversationId: String, projectId: String?): String =
        call("PUT", "/conversations/$conversationId", buildJsonObject {
            put("project_id", projectId)
        })

    // ── Attachments + streaming chat ───────────────────────────────────

    /** POST an attachment (multipart). */
    suspend fun uploadAttachment(
        conversationId: String,
        filename: String,
        mimeType: String,
        bytes: ByteArray,
    ): String = withContext(Dispatchers.IO) {
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, bytes.toRequestBody(mimeType.toMediaType()))
            .build()
        executeWithAuth(boundedHttp) {
            request("/conversations/$conversationId/attachments").post(multipart).build()
        }.use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, extractDetail(text))
            text
        }
    }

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
            // Uploads go through the bounded HTTP client shared with auth and media.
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

    suspend fun deleteAttachment(conversationId: String, attachmentId: String) {
        call("DELETE", "/conversations/$conversationId/attachments/$attachmentId")
    }

    /** Matches the attachment raw-content route; nothing else is ever
     * fetched. */
    private val mediaPathRe = Regex(
        "^/api/v1/conversations/[A-Za-z0-9_-]+/attachments/[A-Za-z0-9_-]+/raw$"
    )

    /**
     * Absolute URL for a server attachment path, or null when the path is
     * not an attachment route. The resolver is closed over this same base
     * URL — Markdown/model content can never reach an arbitrary origin.
     */
    fun mediaUrl(path: String): String? =
        if (mediaPathRe.matches(path)) baseUrl.trimEnd('/') + path else null

    /**
     * Compares scheme, host and resolved port (explicit or the scheme's
     * default) of [absolute] against the base URL.
     */
    private fun sameOriginAsBase(absolute: String): Boolean {
        val target = absolute.toHttpUrlOrNull() ?: return false
        val base = baseUrl.toHttpUrlOrNull() ?: return false
        return target.scheme == base.scheme && target.host == base.host &&
            target.port == base.port
    }

    /**
     * Fetch an attachment's raw bytes with the JWT header (non-success
     * responses yield null). Hard-capped at [MAX_IN_MEMORY_MEDIA] —
     * over-cap and oversized-Content-Length responses return null — so
     * the whole-file loader used by inline images / viewers stays bounded.
     */
    suspend fun fetchMedia(path: String): ByteArray? = withContext(Dispatchers.IO) {
        val absolute = mediaUrl(path) ?: return@withContext null
        // The JWT must never leave the base origin.
        if (!sameOriginAsBase(absolute)) return@withContext null
        runCatching {
            executeWithAuth(boundedHttp) {
                Request.Builder().url(absolute)
                    .apply { tokens.access?.let { header("Authorization", "Bearer $it") } }
                    .build()
            }.use { resp ->
                if (!resp.isSuccessful) {
                    null
                } else {
                    val body = resp.body
                    if (body == null || body.contentLength() > MAX_IN_MEMORY_MEDIA) {
                        null
                    } else {
                        // Buffer at most cap+1 so a chunked response
                        // without Content-Length still stays bounded.
                        val source = body.source()
                        source.request(MAX_IN_MEMORY_MEDIA + 1)
                        if (source.buffer.size > MAX_IN_MEMORY_MEDIA) null
                        else source.buffer.readByteArray()
                    }
                }
            }
        }.getOrNull()
    }

    /**
     * Stream an attachment to [target] — constant memory, progress via
     * callback. Uses the same path-only URL resolver as [fetchMedia]; a
     * partial file is deleted on any failure. Returns true on a complete
     * download.
     */
    suspend fun downloadMediaTo(
        path: String,
        target: File,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): Boolean = withContext(Dispatchers.IO) {
        val absolute = mediaUrl(path) ?: return@withContext false
        if (!sameOriginAsBase(absolute)) return@withContext false
        runCatching {
            executeWithAuth(boundedHttp) {
                Request.Builder().url(absolute)
                    .apply { tokens.access?.let { header("Authorization", "Bearer $it") } }
                    .build()
            }.use { resp ->
                val body = resp.body
                if (!resp.isSuccessful || body == null) return@use false
                val total = body.contentLength()
                body.byteStream().use { input ->
                    FileOutputStream(target).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            onProgress(done, total)
                        }
                    }
                }
                true
            }
        }.getOrElse {
            runCatching { target.delete() }
            false
        }
    }

    /**
     * Stream an assistant reply. ChatEvent.Done terminates it.
     * Cancellation disconnects the SSE response.
     */
    fun streamMessage(
        conversationId: String,
        content: String,
        attachmentIds: List<String> = emptyList(),
        voice: Boolean = false,
        tier: String? = null,
    ): Flow<ChatEvent> = flow {
        val body = buildJsonObject {
            put("content", content)
            put("model", null as String?)
            put("attachments", JsonArray(attachmentIds.map { JsonPrimitive(it) }))
            if (voice) put("voice", true)
            // null keeps the backend default.
            if (tier != null) put("tier", tier)
        }
        // The call is tracked per attempt (initial and retry), so the
        // completion hook cancels whichever call is live.
        var activeCall: Call? = null
        val onComplete = currentCoroutineContext()[Job]
            ?.invokeOnCompletion { activeCall?.cancel() }
        val response = try {
            executeWithAuthCall(http, { activeCall = it }) {
                request("/conversations/$conversationId/messages")
                    .post(bodyOf(body))
                    .header("Accept", "text/event-stream")
                    .build()
            }
        } catch (e: Exception) {
            onComplete?.dispose()
            throw e
        }
        response.use { resp ->
            if (!resp.isSuccessful) {
                throw ApiException(resp.code, extractDetail(resp.body?.string().orEmpty()))
            }
            val source = resp.body?.source() ?: return@use
            while (true) {
                val line = source.readUtf8Line() ?: break
                if (!line.startsWith("data:")) continue
                val payload = line.removePrefix("data:").trim()
                if (payload.isEmpty()) continue
                val evt = runCatching { json.parseToJsonElement(payload) }
                    .getOrNull() as? JsonObject ?: continue
                val err = (evt["error"] as? JsonPrimitive)?.contentOrNull
                if (err != null) {
                    emit(ChatEvent.Failed(err))
                    break
                }
                val delta = (evt["delta"] as? JsonPrimitive)?.contentOrNull
                if (delta != null) {
                    emit(ChatEvent.Delta(delta))
                    continue
                }
                // Terminal marker.
                if ((evt["done"] as? JsonPrimitive)?.booleanOrNull == true) break
                // Studio progress frames:
                // {"event", "scene", "scenes", "tool"?}.
                (evt["event"] as? JsonPrimitive)?.contentOrNull?.let { event ->
                    emit(ChatEvent.Activity(
                        kind = event,
                        tool = (evt["tool"] as? JsonPrimitive)?.contentOrNull,
                        scene = (evt["scene"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull(),
                        scenes = (evt["scenes"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull(),
                    ))
                }
            }
        }
        onComplete?.dispose()
        emit(ChatEvent.Done)
    }.flowOn(Dispatchers.IO)

    // ── Studio (QR pairing + remote control) ───────────────────────────

    suspend fun studioPair(code: String): String =
        call("POST", "/studio/sessions/pair", buildJsonObject { put("code", code) })

    /** Broadcast one frame; returns the receiver count, null when the backend gives none. */
    suspend fun studioPublish(sessionId: String, event: JsonObject): Int? =
        parseStudioReceivers(call("POST", "/studio/sessions/$sessionId/events", event))

    /** Ends the studio session. */
    suspend fun studioEnd(sessionId: String) {
        call("DELETE", "/studio/sessions/$sessionId")
    }

    /**
     * Subscribe to the session's SSE feed. Cancelling the collector
     * disconnects.
     */
    fun studioEvents(sessionId: String): Flow<StudioFrame> = flow {
        // Call tracking as in streamMessage: cancellation must kill the
        // call that is currently live.
        var activeCall: Call? = null
        val onComplete = currentCoroutineContext()[Job]
            ?.invokeOnCompletion { activeCall?.cancel() }
        try {
            executeWithAuthCall(http, { activeCall = it }) {
                request("/studio/sessions/$sessionId/events").get()
                    .header("Accept", "text/event-stream").build()
            }.use { resp ->
                if (!resp.isSuccessful) {
                    throw ApiException(resp.code, extractDetail(resp.body?.string().orEmpty()))
                }
                emit(StudioFrame.Open)
                val source = resp.body?.source() ?: return@use
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    if (!line.startsWith("data:")) continue
                    val payload = line.removePrefix("data:").trim()
                    if (payload.isNotEmpty()) emit(StudioFrame.Data(payload))
                }
            }
        } finally {
            onComplete?.dispose()
        }
    }.flowOn(Dispatchers.IO)

    // ── Media (TTS / image generation) ─────────────────────────────────

    suspend fun tts(text: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            executeWithAuth(boundedHttp) {
                request("/media/tts").post(
                    bodyOf(buildJsonObject { put("text", text) })
                ).build()
            }.use { resp ->
                if (!resp.isSuccessful) null else resp.body?.bytes()?.takeIf { it.isNotEmpty() }
            }
        }.getOrNull()
    }

    suspend fun generateImage(prompt: String): String =
        call("POST", "/media/images", buildJsonObject { put("prompt", prompt) })

    // ── Billing ────────────────────────────────────────────────────────

    suspend fun billingOverview(): String = call("GET", "/billing/overview")

    suspend fun billingTransactions(limit: Int = 20): String =
        call("GET", "/billing/transactions?limit=$limit")

    suspend fun requestTopup(amount: String, method: String, reference: String, note: String = ""): String =
        call("POST", "/billing/topups", buildJsonObject {
            put("amount", amount)
            put("method", method)
            put("reference", reference)
            put("note", note)
        })

    suspend fun listTopups(): String = call("GET", "/billing/topups")

    // ── Usage + API keys ───────────────────────────────────────────────

    suspend fun usageSummary(days: Int = 30): String =
        call("GET", "/usage/summary?days=$days")

    suspend fun listApiKeys(): String = call("GET", "/api-keys")

    suspend fun revokeApiKey(id: String) {
        call("DELETE", "/api-keys/$id")
    }

    // ── Support + Dev Channel ──────────────────────────────────────────

    suspend fun listTickets(): String = call("GET", "/support/tickets")

    suspend fun createTicket(subject: String, body: String, category: String): String =
        call("POST", "/support/tickets", buildJsonObject {
            put("subject", subject)
            put("body", body)
            put("category", category)
        })

    suspend fun replyTicket(id: String, body: String): String =
        call("POST", "/support/tickets/$id/messages", buildJsonObject { put("body", body) })

    suspend fun devMessages(limit: Int = 100): String =
        call("GET", "/devchannel/messages?limit=$limit")

    suspend fun sendDevMessage(body: String): String =
        call("POST", "/devchannel/messages", buildJsonObject { put("body", body) })

    /** Public, pre-login feature switches. */
    suspend fun publicFeatures(): String = call("GET", "/public/features")

    /** Public mobile version manifest. */
    suspend fun latestAppVersion(): String = call("GET", "/mobile/version")

    /** Absolute URL of the mobile download endpoint. */
    fun downloadUrl(): String = url("/mobile/download")

    /** Current bearer token, or null when none is stored. */
    fun accessToken(): String? = tokens.access

    companion object {
        /** Inline/viewer memory cap; larger targets stream to disk via
         * [downloadMediaTo] instead. */
        const val MAX_IN_MEMORY_MEDIA = 24L * 1024 * 1024
    }
}
