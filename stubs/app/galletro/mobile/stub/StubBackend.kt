// Stand-in for the Galletro backend, which can't be had. It is a small in-memory replacement
// written from the client's code (core/net/GalletroClient.kt and the parsers in
// core/model/Models.kt): only the routes under /api/v1 that the client calls. It does the real
// work on its store; the model is a plain stand-in that quotes the request back, tts returns a
// generated WAV, and billing never credits a top-up. Tests and the start command run it
// in-process on 127.0.0.1 with an ephemeral port.
package app.galletro.mobile.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

class StubBackend(private val port: Int = 0) {

    companion object {
        const val EMAIL = "demo@galletro.test"
        const val PASSWORD = "galletro-demo"
        const val FULL_NAME = "حساب تجريبي"
        const val DEFAULT_TITLE = "محادثة جديدة"
        const val BAD_LOGIN = "البريد أو كلمة المرور غير صحيحة"
        const val BAD_CODE = "رمز الاقتران غير صالح"
        /** Conversation id under which generated images are kept (served by the raw route). */
        const val MEDIA = "media"
        /** How long the stand-in's tool runs between its tool_call frame and the reply. */
        const val TOOL_DELAY_MS = 600L
    }

    // ── Store types (mutate only through the hooks, or inside [locked]) ───────────────────

    class Attachment(val id: String, val conversationId: String, val filename: String, val mime: String,
                     val bytes: ByteArray, val createdAt: Instant)
    class Message(val id: String, val role: String, var content: String, val attachmentIds: List<String>,
                  val model: String?, val createdAt: Instant)
    class Conversation(val id: String, var title: String, var pinned: Boolean, var projectId: String?,
                       val createdAt: Instant, var updatedAt: Instant) {
        val messages = mutableListOf<Message>()
    }
    class Project(val id: String, var name: String, var instructions: String, val createdAt: Instant,
                  var updatedAt: Instant)
    class ArtifactVersion(val version: Int, val content: String, val createdAt: Instant)
    class Artifact(val id: String, var title: String, val kind: String, val language: String, val source: String,
                   val createdAt: Instant, var updatedAt: Instant) {
        val versions = mutableListOf<ArtifactVersion>()
        val current get() = versions.last()
    }
    class Integration(val id: String, val name: String, val category: String, val keysUrl: String,
                      val hasTest: Boolean, val connectableNow: Boolean)
    class Connection(val id: String, val integrationId: String, var status: String, var lastError: String?,
                     val createdAt: Instant, var lastTestedAt: Instant? = null)
    class LedgerEntry(val id: String, val kind: String, val amountMicros: Long, val balanceAfterMicros: Long,
                      val note: String, val createdAt: Instant)
    class Topup(val id: String, val amount: String, val method: String, val reference: String, val note: String,
                val status: String, val decisionNote: String, val createdAt: Instant)
    class UsageRecord(val at: Instant, val model: String, val tokens: Long, val costMicros: Long)
    class ApiKey(val id: String, val name: String, val masked: String, val rateLimitRpm: Int, val createdAt: Instant,
                 var lastUsedAt: Instant?, var revokedAt: Instant? = null)
    class TicketMessage(val id: String, val body: String, val author: String, val createdAt: Instant)
    class Ticket(val id: String, val subject: String, val category: String, var status: String, val createdAt: Instant) {
        val messages = mutableListOf<TicketMessage>()
    }
    class DevMessage(val id: String, val direction: String, val body: String, val responder: String,
                     val mine: Boolean, val createdAt: Instant)
    class Feature(val key: String, val nameAr: String, val nameEn: String, var state: String = "available",
                  var blocker: String? = null, var reasonAr: String = "", var reasonEn: String = "")
    /** One request served: its method, its path without "/api/v1" and query, and the status sent. */
    data class Served(val method: String, val path: String, val status: Int)

    private class Session(var access: String?, var refresh: String)
    private class MobileVersion(val code: Int, val name: String, val notes: String, val apk: ByteArray, val sha256: String)
    private class StudioSession(val id: String, val workspaceName: String) {
        val subscribers = mutableListOf<Sse>()
        val published = mutableListOf<String>()
        var lastState: String? = null
    }

    // ── Store ──────────────────────────────────────────────────────────────────────────────

    private val lock = Any()
    fun <T> locked(block: () -> T): T = synchronized(lock, block)

    private var seq = 0
    private fun id(prefix: String) = "${prefix}_${++seq}"
    private fun now(): Instant = Instant.now()

    private val sessions = mutableListOf<Session>()
    private val convs = LinkedHashMap<String, Conversation>()
    private val atts = LinkedHashMap<String, Attachment>()
    private val projs = LinkedHashMap<String, Project>()
    private val arts = LinkedHashMap<String, Artifact>()
    private val catalog = mutableListOf<Integration>()
    private val conns = mutableListOf<Connection>()
    private val ledgerEntries = mutableListOf<LedgerEntry>()
    private val topupList = mutableListOf<Topup>()
    private val usageRecords = mutableListOf<UsageRecord>()
    private val keys = mutableListOf<ApiKey>()
    private val ticketList = mutableListOf<Ticket>()
    private val devList = mutableListOf<DevMessage>()
    private val featureList = mutableListOf<Feature>()
    private val reportList = mutableListOf<JsonObject>()
    private val servedList = mutableListOf<Served>()
    private val studio = LinkedHashMap<String, StudioSession>()
    private val studioCodes = HashMap<String, String>()
    private var version = MobileVersion(1, "1.0", "", ByteArray(0), digest(ByteArray(0)))
    private var failNext: String? = null

    /** Pause between two delta frames of a streamed reply, so a test can press stop mid-stream. */
    @Volatile var replyDelayMs: Long = 10

    init { seed() }

    private fun seed() {
        val t = now()
        listOf(
            Triple("chat", "المحادثة", "Chat"), Triple("voice_call", "المكالمة الصوتية", "Voice call"),
            Triple("projects", "المشاريع", "Projects"), Triple("artifacts", "ملفاتي", "Artifacts"),
            Triple("connectors", "الموصّلات", "Connectors"), Triple("billing", "الفوترة", "Billing"),
            Triple("usage", "الاستهلاك", "Usage"), Triple("api_keys", "مفاتيح API", "API keys"),
            Triple("support", "الدعم", "Support"), Triple("devchannel", "قناة المطوّرين", "Developer channel"),
            Triple("studio", "الاستوديو", "Studio"),
        ).forEach { (k, ar, en) -> featureList += Feature(k, ar, en) }

        keys += ApiKey(id("key"), "تطبيق الويب", "gk_live_••••3f9a", 60, t.minus(Duration.ofDays(30)), t.minus(Duration.ofDays(1)))
        keys += ApiKey(id("key"), "سكربت النسخ الاحتياطي", "gk_live_••••b71c", 30, t.minus(Duration.ofDays(10)), null)

        val art = Artifact(id("art"), "خطة الإطلاق", "document", "markdown", "chat", t.minus(Duration.ofDays(3)), t.minus(Duration.ofDays(1)))
        art.versions += ArtifactVersion(1, "# خطة الإطلاق\n- تجهيز النسخة التجريبية\n", art.createdAt)
        art.versions += ArtifactVersion(2, "# خطة الإطلاق\n- تجهيز النسخة التجريبية\n- مراجعة الترجمة العربية\n- نشر التحديث\n", art.updatedAt)
        arts[art.id] = art

        catalog += Integration("openai", "OpenAI", "models", "https://platform.openai.com/api-keys", true, true)
        catalog += Integration("gemini", "Google Gemini", "models", "https://aistudio.google.com/app/apikey", true, true)
        catalog += Integration("elevenlabs", "ElevenLabs", "audio", "https://elevenlabs.io/app/settings/api-keys", true, true)
        catalog += Integration("runway", "Runway", "video", "", false, false)
        catalog += Integration("dropbox", "Dropbox", "storage", "https://www.dropbox.com/developers/apps", false, true)
        conns += Connection(id("conn"), "openai", "connected", null, t.minus(Duration.ofDays(5)))

        val welcome = 5_000_000L
        ledgerEntries += LedgerEntry(id("tx"), "grant", welcome, welcome, "رصيد ترحيبي", t.minus(Duration.ofDays(30)))
    }

    // ── Public store access (snapshots) and test hooks ─────────────────────────────────────

    val conversations: List<Conversation> get() = locked { convs.values.toList() }
    val attachments: List<Attachment> get() = locked { atts.values.toList() }
    val projects: List<Project> get() = locked { projs.values.toList() }
    val artifacts: List<Artifact> get() = locked { arts.values.toList() }
    val integrations: List<Integration> get() = locked { catalog.toList() }
    val connections: List<Connection> get() = locked { conns.toList() }
    val ledger: List<LedgerEntry> get() = locked { ledgerEntries.toList() }
    val topups: List<Topup> get() = locked { topupList.toList() }
    val usage: List<UsageRecord> get() = locked { usageRecords.toList() }
    val apiKeys: List<ApiKey> get() = locked { keys.toList() }
    val tickets: List<Ticket> get() = locked { ticketList.toList() }
    val devMessages: List<DevMessage> get() = locked { devList.toList() }
    val features: List<Feature> get() = locked { featureList.toList() }
    /** Bodies received by POST /reports, in order. */
    val reports: List<JsonObject> get() = locked { reportList.toList() }
    /** Every request served, in order (a 401 then its replay show as two entries). */
    val served: List<Served> get() = locked { servedList.toList() }

    /** How many requests with this method and path (no "/api/v1", no query) were served. */
    fun count(method: String, path: String): Int = locked { servedList.count { it.method == method && it.path == path } }

    fun messagesOf(conversationId: String): List<Message> = locked { convs[conversationId]?.messages?.toList().orEmpty() }

    /** Makes every current access token unknown: the next request gets 401 and the client refreshes. */
    fun expireAccessTokens() = locked { sessions.forEach { it.access = null } }

    /** Makes every refresh token unknown (the session is gone once the access token fails too). */
    fun revokeRefreshTokens() = locked { sessions.clear() }

    /** The next message stream answers with `data: {"error": error}` instead of a reply. */
    fun failNextMessage(error: String) = locked { failNext = error }

    fun setFeature(key: String, state: String, reason: String = "", blocker: String? = null) = locked {
        val f = featureList.firstOrNull { it.key == key } ?: Feature(key, key, key).also { featureList += it }
        f.state = state; f.reasonAr = reason; f.blocker = blocker
    }

    /** Announces a version; [sha256] null means the digest of [apkBytes]. */
    fun setMobileVersion(versionCode: Int, versionName: String, notes: String, apkBytes: ByteArray, sha256: String? = null) =
        locked { version = MobileVersion(versionCode, versionName, notes, apkBytes, sha256 ?: digest(apkBytes)) }

    /** Creates (or updates) the connection of an integration, e.g. status "error" with a last error. */
    fun setConnection(integrationId: String, status: String, lastError: String? = null): Connection = locked {
        conns.firstOrNull { it.integrationId == integrationId }?.also { it.status = status; it.lastError = lastError }
            ?: Connection(id("conn"), integrationId, status, lastError, now()).also { conns += it }
    }

    /** Adds a conversation as if it had been used at [updatedAt]; messages are (role, content). */
    fun seedConversation(title: String, updatedAt: Instant = now(), pinned: Boolean = false, projectId: String? = null,
                         messages: List<Pair<String, String>> = emptyList()): String = locked {
        val c = Conversation(id("c"), title, pinned, projectId, updatedAt, updatedAt)
        messages.forEach { (role, text) -> c.messages += Message(id("m"), role, text, emptyList(), null, updatedAt) }
        convs[c.id] = c
        c.id
    }

    /** The console side registers a pairing code; returns the new studio session's id. */
    fun createStudioCode(code: String, workspaceName: String): String = locked {
        val s = StudioSession(id("ss"), workspaceName)
        studio[s.id] = s
        studioCodes[normCode(code)] = s.id
        s.id
    }

    /** Publishes a frame as the console side; returns how many open subscribers it reached. */
    fun publishStudio(sessionId: String, json: String): Int {
        val frame = Json.parseToJsonElement(json) as? JsonObject ?: throw IllegalArgumentException("not a JSON object")
        val s = locked { studio[sessionId] } ?: throw IllegalArgumentException("unknown session $sessionId")
        return relay(s, encode(frame))
    }

    /** Frames the app published (POST /studio/sessions/{sid}/events), compact JSON, in order. */
    fun studioPublished(sessionId: String): List<String> = locked { studio[sessionId]?.published?.toList().orEmpty() }

    /** Open SSE subscribers of a session (a test waits for the app's feed before publishing). */
    fun studioSubscribers(sessionId: String): Int = locked { studio[sessionId]?.subscribers?.count { it.open } ?: 0 }

    /** Ends a session from the console side: sends the ended frame and closes the feeds. */
    fun endStudio(sessionId: String, reason: String = "أنهى الطرف الآخر الجلسة"): Boolean = endSession(sessionId, reason)

    // ── Server ─────────────────────────────────────────────────────────────────────────────

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Starts on 127.0.0.1 (ephemeral port unless one was given); returns "http://127.0.0.1:PORT". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { dispatch(it) }
        s.start()
        server = s; pool = p
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        locked { studio.values.flatMap { it.subscribers } }.forEach { it.close() }
        server?.stop(0)
        pool?.shutdownNow()
        server = null; pool = null
    }

    // ── HTTP plumbing ──────────────────────────────────────────────────────────────────────

    /** An error answer: `{"error":{"message"}}`, or `{"detail"}` when [detail]. */
    private class Http(val status: Int, message: String, val detail: Boolean = false) : Exception(message)

    private inner class Ctx(val ex: HttpExchange, val p: List<String>, val query: Map<String, String>, val raw: ByteArray) {
        val body: JsonObject by lazy {
            if (raw.isEmpty()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(raw.decodeToString()) }.getOrNull() as? JsonObject
                ?: throw Http(400, "صيغة الطلب غير صحيحة")
        }
        fun str(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull
        fun need(key: String, message: String): String = str(key)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Http(400, message)
    }

    private class Route(val method: String, val regex: Regex, val auth: Boolean, val handle: (Ctx) -> JsonElement?)

    private val routes = mutableListOf<Route>()

    private fun route(method: String, pattern: String, auth: Boolean = true, handle: (Ctx) -> JsonElement?) {
        routes += Route(method, Regex("^" + pattern.replace(Regex("\\{\\w+\\}"), "([A-Za-z0-9_-]+)") + "$"), auth, handle)
    }

    private fun dispatch(ex: HttpExchange) {
        val full = ex.requestURI.rawPath
        ex.setAttribute("path", full.removePrefix("/api/v1"))
        try {
            val raw = ex.requestBody.readBytes()
            val method = ex.requestMethod.uppercase()
            val sub = full.removePrefix("/api/v1")
            val hit = if (!full.startsWith("/api/v1/")) null else routes.firstNotNullOfOrNull { r ->
                if (r.method == method) r.regex.matchEntire(sub)?.let { r to it } else null
            }
            if (hit == null) return sendJson(ex, 404, obj("detail" to "not found"))
            val (route, match) = hit
            if (route.auth && !authorized(ex)) return sendJson(ex, 401, obj("detail" to "رمز الدخول غير صالح أو منتهي"))
            val out = route.handle(Ctx(ex, match.groupValues.drop(1), query(ex.requestURI.rawQuery), raw))
            if (out != null) sendJson(ex, 200, out)
        } catch (e: Http) {
            if (ex.responseCode == -1) sendJson(ex, e.status, if (e.detail) obj("detail" to e.message) else obj("error" to obj("message" to e.message)))
        } catch (_: IOException) {
            // the client went away
        } catch (e: Exception) {
            if (ex.responseCode == -1) runCatching { sendJson(ex, 500, obj("detail" to e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun begin(ex: HttpExchange, status: Int, length: Long) {
        locked { servedList += Served(ex.requestMethod.uppercase(), ex.getAttribute("path") as String, status) }
        ex.sendResponseHeaders(status, length)
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        begin(ex, status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun sendJson(ex: HttpExchange, status: Int, body: JsonElement) =
        send(ex, status, "application/json; charset=utf-8", encode(body).toByteArray())

    /** An open `text/event-stream` response; [send] returns false once the client is gone. */
    private class Sse(private val ex: HttpExchange) {
        @Volatile var open = true
        private val done = CountDownLatch(1)
        @Synchronized fun write(text: String): Boolean {
            if (!open) return false
            return try {
                ex.responseBody.write(text.toByteArray()); ex.responseBody.flush(); true
            } catch (_: IOException) {
                close(); false
            }
        }
        fun send(json: String) = write("data: $json\n\n")
        fun close() { open = false; done.countDown() }
        /** Blocks until closed, writing a keep-alive comment now and then to notice a gone client. */
        fun hold() { while (!done.await(10, TimeUnit.SECONDS)) if (!write(": keep-alive\n\n")) break }
    }

    private fun startSse(ex: HttpExchange): Sse {
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        begin(ex, 200, 0)
        ex.responseBody.flush()
        return Sse(ex)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    private fun authorized(ex: HttpExchange): Boolean {
        val token = bearer(ex) ?: return false
        return locked { sessions.any { it.access == token } }
    }

    private fun cookie(ex: HttpExchange, name: String): String? =
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')?.takeIf { it.isNotEmpty() }

    private fun setTokens(ex: HttpExchange, s: Session) {
        ex.responseHeaders.add("Set-Cookie", "sample_access=${s.access}; Path=/; HttpOnly; SameSite=Lax; Max-Age=900")
        ex.responseHeaders.add("Set-Cookie", "sample_refresh=${s.refresh}; Path=/; HttpOnly; SameSite=Lax; Max-Age=2592000")
    }

    // ── JSON helpers ───────────────────────────────────────────────────────────────────────

    private fun encode(e: JsonElement) = Json.encodeToString(JsonElement.serializer(), e)

    private fun j(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
        is Iterable<*> -> JsonArray(v.map { j(it) })
        else -> JsonPrimitive(v.toString()) // Instant, LocalDate: ISO-8601
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to j(it.second) })
    private fun ok(vararg extra: Pair<String, Any?>) = obj("ok" to true, *extra)
    private fun missing(what: String): Nothing = throw Http(404, "$what غير موجود")

    private fun money(micros: Long): String {
        val d = BigDecimal.valueOf(micros, 6).stripTrailingZeros()
        return (if (d.scale() < 2) d.setScale(2) else d).toPlainString()
    }

    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun normCode(code: String) = code.trim().uppercase()
    /**
     * Every signed-in request here gets the same user u_1, with the one role "user", whichever
     * session made it.
     */
    private fun userJson() = obj("id" to "u_1", "email" to EMAIL, "full_name" to FULL_NAME, "roles" to listOf("user"))

    private fun convJson(c: Conversation) = obj("id" to c.id, "title" to c.title, "pinned" to c.pinned,
        "project_id" to c.projectId, "created_at" to c.createdAt, "updated_at" to c.updatedAt)
    private fun attJson(a: Attachment) = obj("id" to a.id, "filename" to a.filename, "mime_type" to a.mime,
        "size_bytes" to a.bytes.size, "url" to rawPath(a), "created_at" to a.createdAt)
    private fun rawPath(a: Attachment) = "/api/v1/conversations/${a.conversationId}/attachments/${a.id}/raw"
    private fun projectJson(p: Project) = obj("id" to p.id, "name" to p.name, "instructions" to p.instructions,
        "conversation_count" to convs.values.count { it.projectId == p.id }, "created_at" to p.createdAt, "updated_at" to p.updatedAt)
    private fun artifactJson(a: Artifact, withContent: Boolean): JsonObject {
        val c = a.current.content
        val base = obj("id" to a.id, "title" to a.title, "kind" to a.kind, "language" to a.language,
            "version" to a.current.version, "size_bytes" to c.toByteArray().size, "source" to a.source,
            "preview" to c.take(160), "created_at" to a.createdAt, "updated_at" to a.updatedAt)
        return if (withContent) JsonObject(base + ("content" to j(c))) else base
    }
    private fun ledgerJson(e: LedgerEntry) = obj("id" to e.id, "kind" to e.kind, "amount" to money(e.amountMicros),
        "amount_micros" to e.amountMicros, "balance_after" to money(e.balanceAfterMicros), "note" to e.note, "created_at" to e.createdAt)
    private fun topupJson(t: Topup) = obj("id" to t.id, "amount" to t.amount, "method" to t.method, "reference" to t.reference,
        "note" to t.note, "status" to t.status, "decision_note" to t.decisionNote, "created_at" to t.createdAt)
    private fun keyJson(k: ApiKey) = obj("id" to k.id, "name" to k.name, "masked" to k.masked, "rate_limit_rpm" to k.rateLimitRpm,
        "status" to if (k.revokedAt == null) "active" else "revoked",
        "last_used_at" to k.lastUsedAt, "revoked_at" to k.revokedAt, "created_at" to k.createdAt)
    private fun ticketJson(t: Ticket) = obj("id" to t.id, "subject" to t.subject, "category" to t.category, "status" to t.status,
        "created_at" to t.createdAt, "messages_count" to t.messages.size,
        "messages" to t.messages.map { obj("id" to it.id, "body" to it.body, "author" to it.author, "created_at" to it.createdAt) })
    private fun devJson(m: DevMessage) = obj("id" to m.id, "direction" to m.direction, "body" to m.body,
        "responder" to m.responder, "mine" to m.mine, "created_at" to m.createdAt)
    private fun featureJson(f: Feature) = obj("key" to f.key, "name_ar" to f.nameAr, "name_en" to f.nameEn, "state" to f.state,
        "blocker" to f.blocker, "reason_ar" to f.reasonAr, "reason_en" to f.reasonEn)

    private fun balance() = ledgerEntries.lastOrNull()?.balanceAfterMicros ?: 0L

    /** Records one model request for /usage/summary and charges it to the wallet ledger. */
    private fun charge(model: String, tokens: Long, costMicros: Long, note: String) {
        val t = now()
        usageRecords += UsageRecord(t, model, tokens, costMicros)
        ledgerEntries += LedgerEntry(id("tx"), "usage", -costMicros, balance() - costMicros, note, t)
    }

    private fun words(text: String) = text.split(Regex("\\s+")).count { it.isNotBlank() }.toLong()

    // ── Routes ─────────────────────────────────────────────────────────────────────────────

    init {
        // Auth
        route("POST", "/auth/login", auth = false) { c ->
            val email = c.str("email")?.trim().orEmpty()
            val password = c.str("password").orEmpty()
            if (email.isEmpty() || password.isEmpty()) throw Http(400, "أدخل البريد وكلمة المرور")
            // Only the one fixed account in the companion object can sign in here, with the email
            // compared ignoring case; any other pair gets 401, whereas a backend with user records
            // would check the pair against those records.
            if (!email.equals(EMAIL, ignoreCase = true) || password != PASSWORD) throw Http(401, BAD_LOGIN)
            val s = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString())
            locked { sessions += s }
            setTokens(c.ex, s)
            obj("user" to userJson())
        }
        route("POST", "/auth/refresh", auth = false) { c ->
            val token = cookie(c.ex, "sample_refresh")
            val s = locked {
                sessions.firstOrNull { it.refresh == token }?.also {
                    it.access = UUID.randomUUID().toString(); it.refresh = UUID.randomUUID().toString()
                }
            } ?: throw Http(401, "انتهت الجلسة — سجّل الدخول من جديد", detail = true)
            setTokens(c.ex, s)
            obj("user" to userJson())
        }
        route("GET", "/auth/me") { obj("user" to userJson()) }
        route("POST", "/auth/logout") { c ->
            val token = bearer(c.ex)
            locked { sessions.removeAll { it.access == token } }
            c.ex.responseHeaders.add("Set-Cookie", "sample_access=; Path=/; Max-Age=0")
            c.ex.responseHeaders.add("Set-Cookie", "sample_refresh=; Path=/; Max-Age=0")
            ok()
        }

        // Conversations
        route("GET", "/conversations") {
            locked { j(convs.values.sortedByDescending { it.updatedAt }.map(::convJson)) }
        }
        route("POST", "/conversations") { c ->
            val title = c.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_TITLE
            val projectId = c.str("project_id")
            locked {
                if (projectId != null && projectId !in projs) missing("المشروع")
                val t = now()
                val conv = Conversation(id("c"), title, false, projectId, t, t)
                convs[conv.id] = conv
                convJson(conv)
            }
        }
        route("GET", "/conversations/{id}") { c ->
            locked {
                val conv = convs[c.p[0]] ?: missing("المحادثة")
                JsonObject(convJson(conv) + ("messages" to j(conv.messages.map { m ->
                    obj("id" to m.id, "role" to m.role, "content" to m.content, "model" to m.model, "created_at" to m.createdAt,
                        "attachments" to m.attachmentIds.mapNotNull { atts[it] }.map(::attJson))
                })))
            }
        }
        route("PUT", "/conversations/{id}") { c ->
            val body = c.body
            locked {
                val conv = convs[c.p[0]] ?: missing("المحادثة")
                if ("title" in body) conv.title = c.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Http(400, "العنوان فارغ")
                if ("pinned" in body) conv.pinned = (body["pinned"] as? JsonPrimitive)?.booleanOrNull ?: throw Http(400, "قيمة التثبيت غير صحيحة")
                if ("project_id" in body) {
                    val pid = c.str("project_id")
                    if (pid != null && pid !in projs) missing("المشروع")
                    conv.projectId = pid
                }
                convJson(conv)
            }
        }
        route("DELETE", "/conversations/{id}") { c ->
            locked {
                convs.remove(c.p[0]) ?: missing("المحادثة")
                atts.values.removeAll { it.conversationId == c.p[0] }
                ok()
            }
        }

        // Attachments
        route("POST", "/conversations/{id}/attachments") { c ->
            val part = multipart(c.ex.requestHeaders.getFirst("Content-Type"), c.raw)["file"]
                ?: throw Http(400, "لا يوجد ملف في الطلب")
            locked {
                if (c.p[0] !in convs) missing("المحادثة")
                val a = Attachment(id("att"), c.p[0], part.filename.ifBlank { "file" }, part.mime, part.bytes, now())
                atts[a.id] = a
                attJson(a)
            }
        }
        route("DELETE", "/conversations/{id}/attachments/{aid}") { c ->
            locked {
                val a = atts[c.p[1]]?.takeIf { it.conversationId == c.p[0] } ?: missing("المرفق")
                atts.remove(a.id)
                ok()
            }
        }
        route("GET", "/conversations/{id}/attachments/{aid}/raw") { c ->
            val a = locked { atts[c.p[1]]?.takeIf { it.conversationId == c.p[0] } } ?: missing("المرفق")
            c.ex.responseHeaders.set("Content-Disposition",
                "inline; filename*=UTF-8''" + URLEncoder.encode(a.filename, "UTF-8").replace("+", "%20"))
            send(c.ex, 200, a.mime, a.bytes)
            null
        }

        // Messages (SSE)
        route("POST", "/conversations/{id}/messages") { c -> streamReply(c); null }

        // Reports
        route("POST", "/reports") { c ->
            val body = c.body
            locked { reportList += body }
            ok("id" to locked { id("rep") })
        }

        // Artifacts
        route("GET", "/artifacts") { locked { j(arts.values.sortedByDescending { it.updatedAt }.map { artifactJson(it, false) }) } }
        route("GET", "/artifacts/{id}") { c -> locked { artifactJson(arts[c.p[0]] ?: missing("المصنوع"), true) } }
        route("PUT", "/artifacts/{id}") { c ->
            val title = c.need("title", "العنوان فارغ")
            locked {
                val a = arts[c.p[0]] ?: missing("المصنوع")
                a.title = title; a.updatedAt = now()
                artifactJson(a, true)
            }
        }
        route("GET", "/artifacts/{id}/versions") { c ->
            locked {
                val a = arts[c.p[0]] ?: missing("المصنوع")
                j(a.versions.reversed().map { obj("version" to it.version, "size_bytes" to it.content.toByteArray().size,
                    "created_at" to it.createdAt, "current" to (it === a.current)) })
            }
        }
        route("POST", "/artifacts/{id}/versions/{v}/restore") { c ->
            locked {
                val a = arts[c.p[0]] ?: missing("المصنوع")
                val old = a.versions.firstOrNull { it.version.toString() == c.p[1] } ?: missing("النسخة")
                val t = now()
                a.versions += ArtifactVersion(a.current.version + 1, old.content, t)
                a.updatedAt = t
                artifactJson(a, true)
            }
        }
        route("DELETE", "/artifacts/{id}") { c -> locked { arts.remove(c.p[0]) ?: missing("المصنوع"); ok() } }

        // Projects
        route("GET", "/projects") { locked { j(projs.values.map(::projectJson)) } }
        route("POST", "/projects") { c ->
            val name = c.need("name", "اسم المشروع فارغ")
            val instructions = c.str("instructions").orEmpty()
            locked {
                val t = now()
                val p = Project(id("p"), name, instructions, t, t)
                projs[p.id] = p
                projectJson(p)
            }
        }
        route("PUT", "/projects/{id}") { c ->
            val body = c.body
            locked {
                val p = projs[c.p[0]] ?: missing("المشروع")
                if ("name" in body) p.name = c.need("name", "اسم المشروع فارغ")
                if ("instructions" in body) p.instructions = c.str("instructions").orEmpty()
                p.updatedAt = now()
                projectJson(p)
            }
        }
        route("DELETE", "/projects/{id}") { c ->
            locked {
                projs.remove(c.p[0]) ?: missing("المشروع")
                convs.values.filter { it.projectId == c.p[0] }.forEach { it.projectId = null }
                ok()
            }
        }

        // Integrations
        route("GET", "/integrations/catalog") {
            locked { j(catalog.map { obj("id" to it.id, "name" to it.name, "category" to it.category, "keys_url" to it.keysUrl,
                "has_test" to it.hasTest, "connectable_now" to it.connectableNow) }) }
        }
        route("GET", "/integrations") {
            locked { j(conns.map { obj("id" to it.id, "integration_id" to it.integrationId, "status" to it.status,
                "last_error" to it.lastError, "created_at" to it.createdAt, "last_tested_at" to it.lastTestedAt) }) }
        }
        // This connector test contacts no provider: its answer comes only from the stored status
        // and lastError, so setConnection decides the outcome.
        route("POST", "/integrations/{id}/test") { c ->
            locked {
                val conn = conns.firstOrNull { it.id == c.p[0] }
                val integ = catalog.firstOrNull { it.id == conn?.integrationId }
                when {
                    conn == null -> missing("الموصّل")
                    integ?.hasTest == false -> obj("ok" to false, "message" to "${integ.name}: لا يدعم هذا الموصّل الفحص")
                    else -> {
                        conn.lastTestedAt = now()
                        val name = integ?.name ?: conn.integrationId
                        if (conn.status == "error") obj("ok" to false, "message" to "$name: ${conn.lastError ?: "فشل الاتصال"}")
                        else obj("ok" to true, "message" to "$name: الاتصال يعمل ✓")
                    }
                }
            }
        }

        // Billing
        route("GET", "/billing/overview") {
            locked {
                val today = LocalDate.now(ZoneOffset.UTC)
                val spent = usageRecords.filter { LocalDate.ofInstant(it.at, ZoneOffset.UTC).withDayOfMonth(1) == today.withDayOfMonth(1) }
                // The plan, price, included credit and limits are fixed values here, the same for
                // every session; only the wallet, the month's spending and the period end are
                // computed.
                obj(
                    "plan" to obj("code" to "starter", "name_ar" to "المبتدئ", "name_en" to "Starter", "monthly_price" to "0.00",
                        "included_credit" to "5.00", "max_api_keys" to 5, "rate_limit_rpm" to 60, "contact_sales" to false),
                    "subscription" to obj("status" to "active", "current_period_end" to today.withDayOfMonth(1).plusMonths(1),
                        "cancel_at_period_end" to false),
                    "wallet" to obj("balance" to money(balance()), "balance_micros" to balance(), "currency" to "USD"),
                    "month_to_date" to obj("spent" to money(spent.sumOf { it.costMicros }), "spent_micros" to spent.sumOf { it.costMicros },
                        "requests" to spent.size),
                )
            }
        }
        route("GET", "/billing/transactions") { c ->
            val limit = c.query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 20
            locked { obj("transactions" to ledgerEntries.reversed().take(limit).map(::ledgerJson)) }
        }
        route("POST", "/billing/topups") { c ->
            val amount = c.need("amount", "أدخل المبلغ")
            if ((amount.toBigDecimalOrNull() ?: BigDecimal.ZERO).signum() <= 0) throw Http(400, "المبلغ غير صحيح")
            val method = c.need("method", "اختر طريقة الدفع")
            val reference = c.str("reference")?.trim().orEmpty()
            if (method != "cash" && reference.isEmpty()) throw Http(400, "أدخل رقم الحوالة أو المرجع")
            locked {
                val t = Topup(id("top"), amount, method, reference, c.str("note").orEmpty(), "pending", "", now())
                topupList += t
                topupJson(t)
            }
        }
        route("GET", "/billing/topups") { locked { obj("topups" to topupList.reversed().map(::topupJson)) } }

        // Usage + API keys
        route("GET", "/usage/summary") { c ->
            val days = c.query["days"]?.toIntOrNull()?.coerceIn(1, 365) ?: 30
            val until = LocalDate.now(ZoneOffset.UTC)
            val since = until.minusDays(days - 1L)
            locked {
                val recs = usageRecords.filter { !LocalDate.ofInstant(it.at, ZoneOffset.UTC).isBefore(since) }
                val byDay = recs.groupBy { LocalDate.ofInstant(it.at, ZoneOffset.UTC) }
                obj(
                    "since" to since, "until" to until, "total_requests" to recs.size, "total_tokens" to recs.sumOf { it.tokens },
                    "total_cost" to money(recs.sumOf { it.costMicros }), "total_cost_micros" to recs.sumOf { it.costMicros },
                    "daily" to (0 until days).map { since.plusDays(it.toLong()) }.map { d ->
                        val r = byDay[d].orEmpty()
                        obj("day" to d, "requests" to r.size, "tokens" to r.sumOf { it.tokens }, "cost_micros" to r.sumOf { it.costMicros })
                    },
                    "by_model" to recs.groupBy { it.model }.entries.sortedByDescending { it.value.size }.map { (m, r) ->
                        obj("model" to m, "requests" to r.size, "tokens" to r.sumOf { it.tokens },
                            "cost" to money(r.sumOf { it.costMicros }), "cost_micros" to r.sumOf { it.costMicros })
                    },
                )
            }
        }
        // API keys can only be listed and revoked here; there is no route that creates one.
        route("GET", "/api-keys") { locked { j(keys.map(::keyJson)) } }
        route("DELETE", "/api-keys/{id}") { c ->
            locked {
                val k = keys.firstOrNull { it.id == c.p[0] } ?: missing("المفتاح")
                if (k.revokedAt == null) k.revokedAt = now()
                keyJson(k)
            }
        }

        // Support
        route("GET", "/support/tickets") { locked { obj("tickets" to ticketList.reversed().map(::ticketJson)) } }
        route("POST", "/support/tickets") { c ->
            val subject = c.need("subject", "أدخل عنوان التذكرة")
            val body = c.need("body", "اكتب تفاصيل المشكلة")
            val category = c.str("category")?.trim()?.ifEmpty { null } ?: "other"
            locked {
                val t = Ticket(id("t"), subject, category, "open", now())
                t.messages += TicketMessage(id("tm"), body, "user", t.createdAt)
                ticketList += t
                ticketJson(t)
            }
        }
        route("POST", "/support/tickets/{id}/messages") { c ->
            val body = c.need("body", "الرسالة فارغة")
            locked {
                val t = ticketList.firstOrNull { it.id == c.p[0] } ?: missing("التذكرة")
                if (t.status == "closed") throw Http(400, "التذكرة مغلقة")
                t.messages += TicketMessage(id("tm"), body, "user", now())
                t.status = "pending"
                ticketJson(t)
            }
        }

        // Developer channel
        route("GET", "/devchannel/messages") { c ->
            val limit = c.query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 100
            locked { obj("messages" to devList.takeLast(limit).map(::devJson)) }
        }
        route("POST", "/devchannel/messages") { c ->
            val body = c.need("body", "الرسالة فارغة")
            locked {
                val t = now()
                val mine = DevMessage(id("dm"), "to_dev", body, "", true, t)
                devList += mine
                // Every developer-channel message gets an automatic from_dev answer one
                // millisecond after it, quoting the first 200 characters of the message.
                devList += DevMessage(id("dm"), "from_dev", "وصلتنا رسالتك: «${body.take(200)}» — سنعود إليك قريبًا.",
                    "فريق GALLETRO", false, t.plusMillis(1))
                devJson(mine)
            }
        }

        // Public
        route("GET", "/public/features", auth = false) { locked { obj("features" to featureList.map(::featureJson)) } }
        route("GET", "/mobile/version", auth = false) {
            locked {
                obj("versionCode" to version.code, "versionName" to version.name, "notes" to version.notes,
                    "sha256" to version.sha256, "size" to version.apk.size, "url" to "/api/v1/mobile/download")
            }
        }
        route("GET", "/mobile/download", auth = false) { c ->
            val apk = locked { version.apk }
            if (apk.isEmpty()) missing("الملف")
            c.ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"galletro.apk\"")
            send(c.ex, 200, "application/vnd.android.package-archive", apk)
            null
        }

        // Media
        route("POST", "/media/tts") { c ->
            val text = c.need("text", "النص فارغ")
            val wav = wav(text)
            // The cost of speech here is a fixed 50 micros per character of text, and the token
            // count is its number of whitespace-separated words.
            locked { charge("tts", words(text), 50L * text.length, "تحويل نص إلى كلام") }
            send(c.ex, 200, "audio/wav", wav)
            null
        }
        route("POST", "/media/images") { c ->
            val prompt = c.need("prompt", "الوصف فارغ")
            locked {
                // The picture here ignores the prompt except for its hashCode, which only picks
                // the gradient's colours; the size is always 96×96.
                val a = Attachment(id("img"), MEDIA, "image.png", "image/png", png(prompt.hashCode()), now())
                atts[a.id] = a
                charge("image", words(prompt), 20_000, "توليد صورة")
                obj("id" to a.id, "prompt" to prompt, "mime_type" to a.mime, "width" to 96, "height" to 96,
                    "path" to rawPath(a), "url" to rawPath(a))
            }
        }

        // Studio
        route("POST", "/studio/sessions/pair") { c ->
            val code = normCode(c.need("code", "أدخل رمز الاقتران"))
            locked {
                val s = studioCodes[code]?.let { studio[it] } ?: throw Http(404, BAD_CODE)
                obj("session_id" to s.id, "workspace_name" to s.workspaceName)
            }
        }
        route("GET", "/studio/sessions/{sid}/events") { c ->
            val s = locked { studio[c.p[0]] } ?: missing("الجلسة")
            val sse = startSse(c.ex)
            val last = locked { s.subscribers += sse; s.lastState }
            if (last != null) sse.send(last)
            sse.hold()
            locked { s.subscribers.remove(sse) }
            null
        }
        route("POST", "/studio/sessions/{sid}/events") { c ->
            val frame = encode(c.body)
            val s = locked { studio[c.p[0]]?.also { it.published += frame } } ?: missing("الجلسة")
            obj("receivers" to relay(s, frame))
        }
        route("DELETE", "/studio/sessions/{sid}") { c ->
            if (!endSession(c.p[0], "أنهى المستخدم الجلسة")) missing("الجلسة")
            ok()
        }
    }

    // ── Studio relay ───────────────────────────────────────────────────────────────────────

    private fun relay(s: StudioSession, frame: String): Int {
        val subs = locked {
            if ((runCatching { Json.parseToJsonElement(frame) }.getOrNull() as? JsonObject)?.get("type")
                    ?.let { (it as? JsonPrimitive)?.contentOrNull } == "state") s.lastState = frame
            s.subscribers.filter { it.open }
        }
        return subs.count { it.send(frame) }
    }

    private fun endSession(sessionId: String, reason: String): Boolean {
        val s = locked {
            studioCodes.values.removeAll { it == sessionId }
            studio.remove(sessionId)
        } ?: return false
        val frame = encode(obj("type" to "ended", "payload" to obj("reason" to reason)))
        locked { s.subscribers.toList() }.forEach { it.send(frame); it.close() }
        return true
    }

    // ── The stand-in model ─────────────────────────────────────────────────────────────────

    private fun streamReply(c: Ctx) {
        val content = c.str("content")?.trim().orEmpty()
        val ids = (c.body["attachments"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        val voice = (c.body["voice"] as? JsonPrimitive)?.booleanOrNull == true
        val tier = c.str("tier") ?: "pro"
        val model = c.str("model") ?: "vfm-$tier"
        val convId = c.p[0]
        val prep = locked {
            val conv = convs[convId] ?: missing("المحادثة")
            if (content.isEmpty() && ids.isEmpty()) throw Http(400, "الرسالة فارغة")
            val files = ids.map { id -> atts[id]?.takeIf { it.conversationId == convId } ?: throw Http(400, "مرفق غير معروف: $id") }
            val t = now()
            if (conv.title == DEFAULT_TITLE && conv.messages.none { it.role == "user" }) {
                conv.title = (content.lineSequence().firstOrNull { it.isNotBlank() } ?: files.first().filename).trim().take(48)
            }
            conv.messages += Message(id("m"), "user", content, ids, null, t)
            conv.updatedAt = t
            Triple(files, conv.projectId?.let { projs[it]?.name }, failNext.also { failNext = null })
        }
        val (files, projectName, failure) = prep
        // Search is triggered here only by the words ابحث or search in the message; the stub sends
        // a tool_call frame and waits, but searches nothing.
        val searching = Regex("ابحث|search", RegexOption.IGNORE_CASE).containsMatchIn(content)
        val reply = compose(convId, content, files, voice, tier, projectName, searching)
        val sse = startSse(c.ex)
        if (failure != null) {
            sse.send(encode(obj("error" to failure)))
            return
        }
        if (searching) {
            sse.send(encode(obj("event" to "tool_call", "tool" to "web_search")))
            // The tool takes a moment to "run", so the activity line shows before the reply.
            Thread.sleep(TOOL_DELAY_MS)
        }
        val sent = StringBuilder()
        for (piece in Regex("\\S+\\s*|\\s+").findAll(reply).map { it.value }.chunked(3).map { it.joinToString("") }) {
            if (sent.isNotEmpty() && replyDelayMs > 0) Thread.sleep(replyDelayMs)
            if (!sse.send(encode(obj("delta" to piece)))) break
            sent.append(piece)
        }
        locked {
            convs[convId]?.let { conv ->
                if (sent.isNotEmpty()) conv.messages += Message(id("m"), "assistant", sent.toString(), emptyList(), model, now())
                conv.updatedAt = now()
            }
            // Tokens here are whitespace-separated words of the request and of the part of the
            // reply actually sent, costed at a fixed rate per tier: 5 words in and 20 out on pro
            // cost 25 × 3 = 75 micros.
            val tokens = words(content) + words(sent.toString())
            val rate = when (tier) { "normal" -> 1L; "ultra" -> 10L; else -> 3L }
            charge(model, tokens, tokens * rate, "محادثة ($model)")
        }
        sse.send(encode(obj("done" to true)))
    }

    /** The plain stand-in for the model: the request quoted back, as Markdown or as spoken sentences. */
    private fun compose(convId: String, content: String, files: List<Attachment>, voice: Boolean, tier: String,
                        project: String?, searching: Boolean): String {
        val oneLine = content.replace(Regex("\\s+"), " ").trim()
        if (voice) {
            val said = oneLine.trimEnd('.', '؟', '?', '!', '…')
            return buildString {
                if (said.isNotEmpty()) append("سمعتك تقول: $said. ")
                files.forEach { append("وصلني الملف ${it.filename}. ") }
                append("هذا رد صوتي من الخادم البديل.")
            }
        }
        return buildString {
            append("## رد الخادم البديل\n\n")
            if (oneLine.isNotEmpty()) append("- $oneLine\n")
            files.forEach { append("- 📎 ${it.filename} (${it.mime}، ${it.bytes.size} بايت)\n") }
            if (project != null) append("- المشروع: $project\n")
            if (searching) append("- البحث: لا يصل الخادم البديل إلى الشبكة\n")
            append("- الطبقة: VFM ${tier.replaceFirstChar { it.uppercase() }}\n")
            files.filter { it.mime.startsWith("image/") || it.mime.startsWith("video/") }.forEach {
                append("\n![${it.filename}](/api/v1/conversations/$convId/attachments/${it.id}/raw)\n")
            }
        }
    }

    // ── Multipart, WAV, PNG ────────────────────────────────────────────────────────────────

    private class Part(val filename: String, val mime: String, val bytes: ByteArray)

    private fun multipart(contentType: String?, body: ByteArray): Map<String, Part> {
        val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')
        if (boundary.isNullOrEmpty()) throw Http(400, "الطلب ليس multipart")
        val delim = "--$boundary".toByteArray()
        val parts = HashMap<String, Part>()
        var at = indexOf(body, delim, 0)
        while (at >= 0) {
            val start = at + delim.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delim, start)
            if (next < 0) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headEnd in 0 until next) {
                val head = String(body, start, headEnd - start, Charsets.UTF_8)
                val name = Regex(";\\s*name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
                val mime = Regex("(?im)^content-type:\\s*(.+)$").find(head)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
                val end = (next - 2).coerceAtLeast(headEnd + 4) // the CRLF before the next delimiter
                if (name != null) parts[name] = Part(filename, mime, body.copyOfRange(headEnd + 4, end))
            }
            at = next
        }
        return parts
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (k in needle.indices) if (hay[i + k] != needle[k]) continue@outer
            return i
        }
        return -1
    }

    /** 16 kHz mono 16-bit PCM: a soft tone whose length follows the text (0.3 s + 60 ms a character, at most 30 s). */
    private fun wav(text: String): ByteArray {
        val rate = 16_000
        val n = (rate * (0.3 + 0.06 * text.length).coerceAtMost(30.0)).toInt()
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((sin(2 * PI * 220 * i / rate) * 1200).toInt().toShort())
        return b.array()
    }

    /** A 96×96 RGB PNG, a gradient whose colour comes from [seed]. */
    private fun png(seed: Int, size: Int = 96): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until size) {
            raw.write(0)
            for (x in 0 until size) {
                raw.write((seed and 0xff) xor (x * 2)); raw.write((seed shr 8 and 0xff) xor (y * 2)); raw.write(seed shr 16 and 0xff)
            }
        }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val idat = ByteArrayOutputStream().apply { val buf = ByteArray(8192); while (!deflater.finished()) write(buf, 0, deflater.deflate(buf)) }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, bytes: ByteArray) {
            val t = type.toByteArray()
            data.writeInt(bytes.size); data.write(t); data.write(bytes)
            data.writeInt(CRC32().apply { update(t); update(bytes) }.value.toInt())
        }
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", idat.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
