/*
 * Turns raw JSON response bodies into the app's row and state types, and builds the outbound
 * Studio event objects. Every parser walks a parsed JSON tree rather than decoding into classes.
 * parseArray locates the list, a per-item builder such as artifactOf or ticketOf reads fields
 * through str, flag, readInt and readLong, and mapNotNull drops items lacking a required id. Many
 * fields accept a snake_case key and a camelCase key, tried in that order. Missing optional text
 * falls back to a fixed placeholder or an empty string, and parse failures are swallowed by
 * runCatching, so callers get null or an empty list rather than an exception.
 */
package app.galletro.mobile.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Shared parser instance; every function here only calls parseToJsonElement on it and then reads
 * the resulting tree field by field.
 */
private val json = Json { ignoreUnknownKeys = true }
/**
 * Wrapper keys that parseArray searches, in this order. The first key holding an array wins, so an
 * object carrying both items and messages arrays yields the items array.
 */
private val ARRAY_KEYS = listOf("items", "conversations", "features", "transactions", "topups", "keys", "tickets", "messages")

/** Content of the first key holding a primitive; a JSON null is skipped. */
private fun str(obj: JsonObject, vararg keys: String): String? =
    keys.firstNotNullOfOrNull {
        // A nested object or array makes jsonPrimitive throw, which runCatching turns into null so
        // the next key is tried. The filter drops an unquoted JSON null but keeps the quoted
        // string "null". Example: {"a":null,"b":"x"} read with keys a, b gives "x".
        obj[it]?.let { e -> runCatching { e.jsonPrimitive }.getOrNull() }
            ?.takeIf { p -> p.isString || p.content != "null" }?.content
    }

/**
 * True only when the primitive's content is exactly "true", so both the JSON boolean true and the
 * string "true" count. A missing key, false, 1 or a nested object all yield false.
 */
private fun flag(obj: JsonObject, key: String): Boolean =
    runCatching { obj[key]?.jsonPrimitive?.content }.getOrNull() == "true"

/** Accepts a bare array or an object wrapping one under a known key. */
private fun parseArray(raw: String): JsonArray? {
    // Malformed JSON yields null instead of throwing, and every caller of parseArray maps that
    // null to an empty list.
    val element = runCatching { json.parseToJsonElement(raw) }.getOrNull() ?: return null
    if (element is JsonArray) return element
    if (element !is JsonObject) return null
    // An object with none of the known keys, or whose matching keys hold non-arrays, yields null.
    return ARRAY_KEYS.firstNotNullOfOrNull { key -> (element[key] as? JsonArray) }
}

fun parseConversations(raw: String): List<ConversationRow> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        val id = str(obj, "id") ?: return@mapNotNull null
        // Rows without an id are dropped, and a missing or blank title gets a fixed Arabic
        // placeholder. updated_at is tried before updatedAt, so a body with both uses the
        // snake_case value.
        ConversationRow(
            id = id,
            title = str(obj, "title")?.takeIf { it.isNotBlank() } ?: "محادثة جديدة",
            pinned = flag(obj, "pinned"),
            updatedAt = str(obj, "updated_at", "updatedAt"),
        )
    }
}

/** Create response → the new conversation id. */
fun parseConversationId(raw: String): String? {
    // Any body that is not a JSON object, including a bare array or malformed text, gives null.
    val obj = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
    return str(obj, "id")
}

/** Reads the [MessageRow]s defensively from `{ messages: [...] }`. */
fun parseMessages(raw: String): List<MessageRow> {
    val root = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return emptyList()
    // Unlike the other list parsers this does not go through parseArray, so a bare array body or
    // an array under another wrapper key yields an empty list.
    val messages = root["messages"] as? JsonArray ?: return emptyList()
    return messages.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        val id = str(obj, "id") ?: return@mapNotNull null
        // Only the id is required; a missing role defaults to assistant and missing content to an
        // empty string.
        MessageRow(
            id = id,
            role = str(obj, "role") ?: "assistant",
            content = str(obj, "content").orEmpty(),
        )
    }
}

fun parseProjects(raw: String): List<ProjectRow> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        val id = str(obj, "id") ?: return@mapNotNull null
        // A missing or blank name gets a fixed Arabic placeholder, and missing instructions become
        // an empty string.
        ProjectRow(
            id = id,
            name = str(obj, "name")?.takeIf { it.isNotBlank() } ?: "مشروع",
            instructions = str(obj, "instructions").orEmpty(),
        )
    }
}

/** Create response → the new project id. */
fun parseProjectId(raw: String): String? {
    val obj = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
    return str(obj, "id")
}

/**
 * Parses the primitive's text as an Int. A decimal such as "1.5", a value beyond Int range, a JSON
 * null, a non-primitive or a missing key all give the fallback. Example: "12" or 12 gives 12.
 */
private fun readInt(obj: JsonObject, key: String, fallback: Int = 0): Int =
    runCatching { obj[key]?.jsonPrimitive?.content?.toInt() }.getOrNull() ?: fallback

/**
 * Only the id is required. version defaults to 1 when absent or unparseable, while size_bytes
 * defaults to 0; content is empty when the body carries none.
 */
private fun artifactOf(obj: JsonObject): ArtifactRow? {
    val id = str(obj, "id") ?: return null
    return ArtifactRow(
        id = id,
        title = str(obj, "title")?.takeIf { it.isNotBlank() } ?: "مصنوع",
        kind = str(obj, "kind") ?: "text",
        language = str(obj, "language").orEmpty(),
        version = readInt(obj, "version", 1),
        sizeBytes = readInt(obj, "size_bytes"),
        source = str(obj, "source") ?: "manual",
        preview = str(obj, "preview").orEmpty(),
        content = str(obj, "content").orEmpty(),
    )
}

/** Bare array (the object-wrapped variants are handled defensively, like the other lists). */
fun parseArtifacts(raw: String): List<ArtifactRow> {
    val array = parseArray(raw) ?: return emptyList()
    // Non-object elements and objects without an id are both skipped.
    return array.mapNotNull { (it as? JsonObject)?.let(::artifactOf) }
}

/** A single artifact object, including its `content`. */
fun parseArtifact(raw: String): ArtifactRow? =
    (runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject)?.let(::artifactOf)

/**
 * Version rows need no id, so every object element yields a row, with version falling back to 1
 * and size to 0.
 */
fun parseArtifactVersions(raw: String): List<ArtifactVersionRow> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        ArtifactVersionRow(
            version = readInt(obj, "version", 1),
            sizeBytes = readInt(obj, "size_bytes"),
            createdAt = str(obj, "created_at"),
        )
    }
}

/**
 * Both id and name are required. The elvis return inside the argument list abandons the item
 * before the row is built. Each boolean is true when either its snake_case or its camelCase key
 * holds true.
 */
fun parseIntegrationCatalog(raw: String): List<IntegrationEntry> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        IntegrationEntry(
            id = str(obj, "id") ?: return@mapNotNull null,
            name = str(obj, "name") ?: return@mapNotNull null,
            category = str(obj, "category") ?: "other",
            keysUrl = str(obj, "keys_url", "keysUrl").orEmpty(),
            hasTest = flag(obj, "has_test") || flag(obj, "hasTest"),
            connectableNow = flag(obj, "connectable_now") || flag(obj, "connectableNow"),
        )
    }
}

/**
 * id and the integration id are required; status defaults to unknown, and lastError stays null
 * when absent.
 */
fun parseIntegrationConnections(raw: String): List<IntegrationConnection> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        IntegrationConnection(
            id = str(obj, "id") ?: return@mapNotNull null,
            integrationId = str(obj, "integration_id", "integrationId") ?: return@mapNotNull null,
            status = str(obj, "status") ?: "unknown",
            lastError = str(obj, "last_error", "lastError"),
        )
    }
}

/** Upload response `{ id, ... }` → the attachment id. */
fun parseAttachmentId(raw: String): String? {
    val obj = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
    return str(obj, "id")
}

/** Accepts `{ user: {...} }` or the user object directly; an unparseable body
 *  or a missing email yields null. The `roles` are captured as well. */
fun parseUser(raw: String): UserInfo? {
    val root = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
    // user is unwrapped only when it is an object; otherwise the root itself is read, so
    // {"user":"x","email":"a@b"} still uses the root's email.
    val user = (root["user"] as? JsonObject) ?: root
    val email = str(user, "email") ?: return null
    // Only primitive, non-blank entries are kept, and nested objects are skipped through
    // runCatching. A missing or non-array roles gives an empty list.
    val roles = (user["roles"] as? JsonArray)
        ?.mapNotNull { runCatching { it.jsonPrimitive.content }.getOrNull()?.takeIf(String::isNotBlank) }
        ?: emptyList()
    return UserInfo(
        email = email,
        displayName = str(user, "full_name", "fullName", "name")?.takeIf { it.isNotBlank() } ?: email.substringBefore('@'),
        roles = roles,
    )
}

/**
 * Integer text is parsed directly. Decimal text is parsed as a Double and truncated toward zero,
 * so "1500.9" gives 1500 and "-2.5" gives -2. Anything else gives the fallback.
 */
private fun readLong(obj: JsonObject, key: String, fallback: Long = 0): Long {
    val text = runCatching { obj[key]?.jsonPrimitive?.content }.getOrNull() ?: return fallback
    return text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: fallback
}

/**
 * The Arabic name falls back to the English name, then to a placeholder. Prices and credit are
 * kept as raw text, while the limits are parsed with readInt and default to 0.
 */
private fun planOf(obj: JsonObject): PlanRow = PlanRow(
    code = str(obj, "code").orEmpty(),
    nameAr = str(obj, "name_ar", "nameAr")?.takeIf { it.isNotBlank() } ?: str(obj, "name_en", "nameEn") ?: "خطة",
    nameEn = str(obj, "name_en", "nameEn").orEmpty(),
    monthlyPrice = str(obj, "monthly_price", "monthlyPrice").orEmpty(),
    includedCredit = str(obj, "included_credit", "includedCredit").orEmpty(),
    maxApiKeys = readInt(obj, "max_api_keys"),
    rateLimitRpm = readInt(obj, "rate_limit_rpm"),
    contactSales = flag(obj, "contact_sales") || flag(obj, "contactSales"),
)

/**
 * status defaults to unknown; cancelAtPeriodEnd is true when either key spelling holds true.
 */
private fun subscriptionOf(obj: JsonObject): SubscriptionRow = SubscriptionRow(
    status = str(obj, "status") ?: "unknown",
    currentPeriodEnd = str(obj, "current_period_end", "currentPeriodEnd"),
    cancelAtPeriodEnd = flag(obj, "cancel_at_period_end") || flag(obj, "cancelAtPeriodEnd"),
)

/** The billing overview, parsed defensively; balance fields arrive as both
 *  decimal strings and raw micros. */
fun parseBillingOverview(raw: String): BillingOverview? {
    val root = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
    val wallet = root["wallet"] as? JsonObject
    // The snake_case key is tried first; a non-object under it falls through to the camelCase key.
    val monthToDate = (root["month_to_date"] as? JsonObject) ?: (root["monthToDate"] as? JsonObject)
    // A missing wallet or month_to_date gives a dash for the display text and 0 micros, and an
    // absent plan or subscription stays null. The overview itself is null only when the body is
    // not a JSON object.
    return BillingOverview(
        plan = (root["plan"] as? JsonObject)?.let(::planOf),
        subscription = (root["subscription"] as? JsonObject)?.let(::subscriptionOf),
        balance = wallet?.let { str(it, "balance") } ?: "—",
        balanceMicros = wallet?.let { readLong(it, "balance_micros") } ?: 0,
        currency = wallet?.let { str(it, "currency") }.orEmpty(),
        spent = monthToDate?.let { str(it, "spent") } ?: "—",
        spentMicros = monthToDate?.let { readLong(it, "spent_micros") } ?: 0,
    )
}

/**
 * The elvis return in the id argument exits with null before the row is built, so parseLedger
 * drops entries without an id. kind defaults to adjustment.
 */
private fun ledgerOf(obj: JsonObject): LedgerRow? {
    return LedgerRow(
        id = str(obj, "id") ?: return null,
        kind = str(obj, "kind") ?: "adjustment",
        amount = str(obj, "amount").orEmpty(),
        amountMicros = readLong(obj, "amount_micros"),
        balanceAfter = str(obj, "balance_after", "balanceAfter").orEmpty(),
        note = str(obj, "note").orEmpty(),
        createdAt = str(obj, "created_at", "createdAt"),
    )
}

fun parseLedger(raw: String): List<LedgerRow> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { (it as? JsonObject)?.let(::ledgerOf) }
}

/**
 * Same id rule as ledgerOf; status defaults to pending when absent.
 */
private fun topupOf(obj: JsonObject): TopupRow? {
    return TopupRow(
        id = str(obj, "id") ?: return null,
        amount = str(obj, "amount").orEmpty(),
        method = str(obj, "method").orEmpty(),
        reference = str(obj, "reference").orEmpty(),
        status = str(obj, "status") ?: "pending",
        decisionNote = str(obj, "decision_note", "decisionNote").orEmpty(),
        createdAt = str(obj, "created_at", "createdAt"),
    )
}

fun parseTopups(raw: String): List<TopupRow> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { (it as? JsonObject)?.let(::topupOf) }
}

/** The usage summary with daily points and the per-model breakdown, parsed
 *  defensively. */
fun parseUsageSummary(raw: String): UsageSummary? {
    // Totals fall back to 0, empty text or a dash, and a missing daily or by_model array gives an
    // empty list.
    val root = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
    return UsageSummary(
        since = str(root, "since").orEmpty(),
        until = str(root, "until").orEmpty(),
        totalRequests = readInt(root, "total_requests"),
        totalCost = str(root, "total_cost") ?: "—",
        totalCostMicros = readLong(root, "total_cost_micros"),
        daily = (root["daily"] as? JsonArray)?.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // The return@mapNotNull in the day argument skips only this point, not the whole
            // summary; points without a day are dropped.
            UsageDay(
                day = str(obj, "day") ?: return@mapNotNull null,
                requests = readInt(obj, "requests"),
                tokens = readLong(obj, "tokens"),
                costMicros = readLong(obj, "cost_micros"),
            )
        }.orEmpty(),
        byModel = (root["by_model"] as? JsonArray)?.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // Entries without a model name are dropped, the same way as daily points without a
            // day.
            UsageModel(
                model = str(obj, "model") ?: return@mapNotNull null,
                requests = readInt(obj, "requests"),
                cost = str(obj, "cost").orEmpty(),
                costMicros = readLong(obj, "cost_micros"),
            )
        }.orEmpty(),
    )
}

/**
 * Only the id is required; a blank name gets a placeholder, and the timestamps stay null when
 * absent.
 */
private fun apiKeyOf(obj: JsonObject): ApiKeyRow? {
    return ApiKeyRow(
        id = str(obj, "id") ?: return null,
        name = str(obj, "name")?.takeIf { it.isNotBlank() } ?: "مفتاح",
        masked = str(obj, "masked").orEmpty(),
        rateLimitRpm = readInt(obj, "rate_limit_rpm"),
        lastUsedAt = str(obj, "last_used_at", "lastUsedAt"),
        revokedAt = str(obj, "revoked_at", "revokedAt"),
        createdAt = str(obj, "created_at", "createdAt"),
    )
}

fun parseApiKeys(raw: String): List<ApiKeyRow> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { (it as? JsonObject)?.let(::apiKeyOf) }
}

private fun ticketOf(obj: JsonObject): TicketRow? {
    // Messages are parsed before the ticket's id is checked. Each message needs its own id, and
    // author tries author, role, then sender before defaulting to user.
    val messages = (obj["messages"] as? JsonArray)?.mapNotNull { element ->
        val m = element as? JsonObject ?: return@mapNotNull null
        TicketMessage(
            id = str(m, "id") ?: return@mapNotNull null,
            body = str(m, "body").orEmpty(),
            author = str(m, "author", "role", "sender") ?: "user",
            createdAt = str(m, "created_at", "createdAt"),
        )
    }.orEmpty()
    // A ticket without an id is discarded even when its messages parsed; the status defaults to
    // open.
    return TicketRow(
        id = str(obj, "id") ?: return null,
        subject = str(obj, "subject")?.takeIf { it.isNotBlank() } ?: "تذكرة",
        category = str(obj, "category").orEmpty(),
        status = str(obj, "status") ?: "open",
        createdAt = str(obj, "created_at", "createdAt"),
        messages = messages,
    )
}

fun parseTickets(raw: String): List<TicketRow> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { (it as? JsonObject)?.let(::ticketOf) }
}

/**
 * direction defaults to to_dev, and mine is true only for a true value.
 */
private fun devMessageOf(obj: JsonObject): DevMessageRow? {
    return DevMessageRow(
        id = str(obj, "id") ?: return null,
        direction = str(obj, "direction") ?: "to_dev",
        body = str(obj, "body").orEmpty(),
        responder = str(obj, "responder").orEmpty(),
        mine = flag(obj, "mine"),
        createdAt = str(obj, "created_at", "createdAt"),
    )
}

fun parseDevMessages(raw: String): List<DevMessageRow> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { (it as? JsonObject)?.let(::devMessageOf) }
}

/** A single message object → one row the caller appends. */
fun parseDevMessage(raw: String): DevMessageRow? =
    (runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject)?.let(::devMessageOf)

/**
 * The display name falls back from Arabic to English to the key itself. blocker also rejects the
 * quoted string "null", which str keeps, and blank text, so it is null in those cases.
 */
private fun featureOf(obj: JsonObject): FeatureState? {
    return FeatureState(
        key = str(obj, "key") ?: return null,
        nameAr = str(obj, "name_ar", "nameAr")?.takeIf { it.isNotBlank() } ?: str(obj, "name_en", "nameEn") ?: str(obj, "key").orEmpty(),
        nameEn = str(obj, "name_en", "nameEn").orEmpty(),
        state = str(obj, "state") ?: "available",
        blocker = str(obj, "blocker")?.takeIf { it.isNotBlank() && it != "null" },
        reasonAr = str(obj, "reason_ar", "reasonAr").orEmpty(),
        reasonEn = str(obj, "reason_en", "reasonEn").orEmpty(),
    )
}

fun parseFeatures(raw: String): List<FeatureState> {
    val array = parseArray(raw) ?: return emptyList()
    return array.mapNotNull { (it as? JsonObject)?.let(::featureOf) }
}

/**
 * Unlike flag, this keeps three states: true, false, or null when the key is absent, not a
 * primitive, or holds anything else such as 1.
 */
private fun flagOrNull(obj: JsonObject, key: String): Boolean? =
    when (runCatching { obj[key]?.jsonPrimitive?.content }.getOrNull()) {
        "true" -> true
        "false" -> false
        else -> null
    }

/**
 * The title tries title, text, then name, and the status tries status then state before defaulting
 * to pending.
 */
private fun studioTaskOf(obj: JsonObject): StudioTask? {
    return StudioTask(
        id = str(obj, "id") ?: return null,
        title = str(obj, "title", "text", "name")?.takeIf { it.isNotBlank() } ?: "مهمّة",
        status = str(obj, "status", "state") ?: "pending",
    )
}

/**
 * An activity without its own id takes fallbackId and is dropped when it has neither. ok reads ok
 * first; an explicit false there stops the lookup, so success is consulted only when ok is absent
 * or not a boolean value.
 */
private fun studioActivityOf(obj: JsonObject, fallbackId: String? = null): StudioActivity? {
    return StudioActivity(
        id = str(obj, "id") ?: fallbackId ?: return null,
        tool = str(obj, "tool", "name")?.takeIf { it.isNotBlank() } ?: "أداة",
        summary = str(obj, "summary", "args", "detail").orEmpty(),
        durationMs = readLong(obj, "duration_ms"),
        ok = flagOrNull(obj, "ok") ?: flagOrNull(obj, "success"),
    )
}

/**
 * The id may arrive as id, request_id or requestId; command, diff and path default to empty
 * strings.
 */
private fun studioPermissionOf(obj: JsonObject): StudioPermission? {
    return StudioPermission(
        id = str(obj, "id", "request_id", "requestId") ?: return null,
        title = str(obj, "title", "action", "summary")?.takeIf { it.isNotBlank() } ?: "طلب إذن",
        kind = str(obj, "kind", "type") ?: "other",
        command = str(obj, "command", "cmd").orEmpty(),
        diff = str(obj, "diff", "patch").orEmpty(),
        path = str(obj, "path", "file").orEmpty(),
    )
}

/**
 * plan is preferred over tasks and activity over steps when both are present. Example: event id e7
 * gives an id-less third step the id e7#2, while a missing event id leaves such steps to be
 * dropped.
 */
private fun studioSnapshotOf(obj: JsonObject, eventId: String?): StudioEvent.Snapshot {
    val tasks = ((obj["plan"] as? JsonArray) ?: (obj["tasks"] as? JsonArray))
        ?.mapNotNull { (it as? JsonObject)?.let(::studioTaskOf) }.orEmpty()
    // Steps without their own id fall back to the event id plus their position.
    val activity = ((obj["activity"] as? JsonArray) ?: (obj["steps"] as? JsonArray))
        ?.mapIndexedNotNull { index, element ->
            (element as? JsonObject)?.let { step ->
                studioActivityOf(step, fallbackId = eventId?.let { id -> "$id#$index" })
            }
        }.orEmpty()
    // workspace stays null when absent, unlike pairing, which substitutes a placeholder.
    return StudioEvent.Snapshot(
        workspace = str(obj, "workspace_name", "workspaceName", "workspace"),
        tasks = tasks,
        activity = activity,
    )
}

/**
 * Matches exactly the actor and step pair that studioPairedEvent emits, so such a frame parses
 * back as Paired instead of a Step.
 */
private fun isPairedSignal(payload: JsonObject): Boolean =
    str(payload, "step") == "paired" && str(payload, "actor") == "console"

/**
 * Decode one Studio event frame. Tolerant by design: accepts the step or
 * request inside the payload or bare; unknown types surface as no event.
 */
fun parseStudioEvent(raw: String): StudioEvent? {
    val root = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
    // The payload is used when it is an object; otherwise the fields are read from the root frame.
    val payload = (root["payload"] as? JsonObject) ?: root
    // The event id comes from the root only, never from the payload. For a snapshot it seeds ids
    // with a position suffix; for a single step it is used unchanged.
    val eventId = str(root, "event_id", "eventId")
    // A missing or unrecognized type gives null, as does a step, request or decision lacking an
    // id. ended always yields an event, with an empty reason when absent.
    return when (str(root, "type")) {
        "state" -> studioSnapshotOf(payload, eventId)
        "activity" -> if (isPairedSignal(payload)) StudioEvent.Paired
            else studioActivityOf((payload["step"] as? JsonObject) ?: payload, fallbackId = eventId)
                ?.let { StudioEvent.Step(it) }
        "permission_request" -> ((payload["request"] as? JsonObject) ?: payload)
            .let(::studioPermissionOf)?.let { StudioEvent.Ask(it) }
        "permission_decision" -> str(payload, "request_id", "requestId", "id")
            ?.let { StudioEvent.Answered(it) }
        "ended" -> StudioEvent.Ended(str(payload, "reason").orEmpty())
        "heartbeat" -> StudioEvent.Heartbeat
        else -> null
    }
}

/** Outbound envelope `{ type, payload }`. */
fun studioEventEnvelope(type: String, payload: JsonObject): JsonObject =
    buildJsonObject {
        put("type", type)
        put("payload", payload)
    }

fun studioPromptEvent(text: String): JsonObject =
    studioEventEnvelope("prompt", buildJsonObject { put("text", text) })

/**
 * allow maps to allow or deny, and forSession maps to session or once. For example, requestId r1
 * with allow true and forSession false gives the payload {request_id:r1, decision:allow,
 * scope:once}.
 */
fun studioDecisionEvent(requestId: String, allow: Boolean, forSession: Boolean): JsonObject =
    studioEventEnvelope(
        "permission_decision",
        buildJsonObject {
            put("request_id", requestId)
            put("decision", if (allow) "allow" else "deny")
            put("scope", if (forSession) "session" else "once")
        },
    )

fun studioPairedEvent(): JsonObject =
    studioEventEnvelope("activity", buildJsonObject { put("actor", "console"); put("step", "paired") })

/** `{ receivers }` → the receiver count. */
fun parseStudioReceivers(raw: String): Int? =
    (runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject)
        ?.let { str(it, "receivers") }?.toIntOrNull()

/** Pairing payload → the session to bind to. */
fun parseStudioPairing(raw: String): StudioPairing? {
    // A session id is required, tried as session_id, sessionId, then id. A missing or blank
    // workspace name gets an Arabic placeholder.
    val obj = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
    return StudioPairing(
        sessionId = str(obj, "session_id", "sessionId", "id") ?: return null,
        workspace = str(obj, "workspace_name", "workspaceName", "workspace")
            ?.takeIf { it.isNotBlank() } ?: "مشروع بلا اسم",
    )
}
