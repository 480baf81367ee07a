/*
 * Shows one conversation as a list of Bubble rows and sends, regenerates, streams and stops its
 * replies. All state is remembered inside ChatScreen and passed by reference to the top-level
 * send, regenerate and reply functions and to ChatBottomBar, so they all change the same lists and
 * flags. A send first tries a phone action, which runs on the device. Otherwise it appends a user
 * bubble and an empty assistant bubble, and reply creates the conversation through
 * ensureConversation when needed and streams into that bubble. The streaming flag blocks another
 * send or regenerate until the job's finally clears it, and stopGeneration cancels the job.
 */
package app.galletro.mobile.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.media.MediaLoader
import app.galletro.mobile.core.media.PickFailure
import app.galletro.mobile.core.media.PickResult
import app.galletro.mobile.core.media.readPickedFile
import app.galletro.mobile.core.model.VfmTier
import app.galletro.mobile.core.model.parseConversationId
import app.galletro.mobile.core.model.parseMessages
import app.galletro.mobile.phone.PhoneIntelligence
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** The empty chat's suggestion chips; the auto-send ones go out as soon as they are tapped. */
private val suggestions = listOf(
    Suggestion("اشرح لي فكرة صعبة بأسلوب بسيط", "💡", false),
    Suggestion("ساعدني في كتابة رسالة بريد", "✉️", false),
    Suggestion("ما الذي تستطيع فعله؟", "✨", true),
    Suggestion("لخّص لي آخر الأخبار التقنية", "📰", true),
)

/**
 * One chat: the conversation [chatId] (null starts an empty one), with the composer
 * ([ChatBottomBar]) as its bottom bar. The first message or attachment creates the conversation and
 * hands its id to [onPersisted]; a phone action asks for its permission through
 * [onOpenPermissions].
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(
    app: GalletroApp,
    chatId: String?,
    onMenu: () -> Unit,
    onNewChat: () -> Unit,
    onOpenPermissions: () -> Unit,
    onCall: () -> Unit,
    onPersisted: (String) -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // One loader per screen, remembered so recomposition does not rebuild it.
    val media = remember { MediaLoader(context, app.client) }
    val listState = rememberLazyListState()
    // Every bubble takes the next value and the counter is never reset, so keys stay unique even
    // after a reload replaces the list.
    val keyGen = remember { AtomicLong() }
    // The rows on screen; the streaming reply is found in it by its key.
    val bubbles = remember { mutableStateListOf<Bubble>() }
    val attachments = remember { mutableStateListOf<PendingAttachment>() }
    // Saved with the route, so a request waiting for a permission is still here on return.
    val draft = rememberSaveable { mutableStateOf("") }
    val activity = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val copied = remember { mutableStateOf(false) }
    // The permission a recognised phone action lacks, or null; send sets and clears it.
    val ask = remember { mutableStateOf<PhoneIntelligence.Capability?>(null) }
    val uploading = remember { mutableStateOf(false) }
    // Id of the conversation on screen, set by loading chatId or by ensureConversation; null until
    // either happens.
    val liveId = remember { mutableStateOf<String?>(null) }
    val attachMenu = remember { mutableStateOf(false) }
    val streaming = remember { mutableStateOf(false) }
    // Written by sendNow on every send attempt and handed to ChatBottomBar.
    val lastSendAt = remember { mutableStateOf(0L) }
    // The running reply's job, kept so stopGeneration can cancel it.
    val streamJob = remember { mutableStateOf<Job?>(null) }
    // True after a reply failed with an IOException; the next send then drops the user bubble that
    // attempt left.
    val lastWasNetwork = remember { mutableStateOf(false) }
    // The last user message, which regenerate asks again and a report sends along.
    val lastUserText = remember { mutableStateOf("") }
    // True when liveId was created here, which lets the load effect skip reloading it.
    val selfCreated = remember { mutableStateOf(false) }
    // Starts from the saved tier; the top-bar menu changes and saves it.
    val tier = remember { mutableStateOf(VfmTier.load(context)) }
    val reportTarget = remember { mutableStateOf<String?>(null) }
    var tierMenu by remember { mutableStateOf(false) }

    // Reads the picked file (its cap and rejections become the notice), uploads it to the
    // conversation, created first when needed, and stages its chip.
    fun attach(uri: Uri?) {
        // A cancelled picker delivers null, and then nothing happens.
        if (uri == null) return
        scope.launch {
            // While true, send returns without sending, so a message cannot leave before its
            // attachment is staged.
            uploading.value = true
            when (val picked = readPickedFile(context, uri)) {
                is PickResult.Rejected -> notice.value =
                    if (picked.reason == PickFailure.TOO_LARGE) "الملف أكبر من 25 ميغابايت" else "تعذّرت قراءة الملف"
                is PickResult.Ok -> try {
                    val f = picked.file
                    // An upload needs an owning conversation, so attaching before any message may
                    // create it and report it through onPersisted.
                    val owner = ensureConversation(app, liveId, selfCreated, onPersisted)
                    val id = app.client.uploadAttachment(f.filename, f.bytes, f.mimeType, owner)
                    attachments += PendingAttachment(id, f.filename, f.mimeType.startsWith("image/"))
                } catch (e: Exception) {
                    // Rethrows when the coroutine was cancelled, so leaving the screen is not
                    // reported as a failed upload.
                    ensureActive()
                    notice.value = "تعذّر رفع الملف"
                }
            }
            uploading.value = false
        }
    }
    // Both pickers feed the same attach path; only the picking contract differs.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { attach(it) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { attach(it) }

    // The conversation this screen created itself is already on screen (maybe still streaming);
    // any other id is loaded from the server.
    LaunchedEffect(chatId) {
        // Skips a null chatId and this screen's own conversation. After the first send,
        // onPersisted may switch chatId to that id, and this check keeps the streaming bubbles
        // instead of reloading them.
        if (chatId == null || (selfCreated.value && chatId == liveId.value)) return@LaunchedEffect
        // A reply still streaming for the previous conversation is cancelled before another one is
        // loaded.
        stopGeneration(streamJob, streaming, activity)
        try {
            val rows = parseMessages(app.client.getConversation(chatId))
            // Cleared only after the fetch and parse succeed, so a failed load leaves the current
            // rows.
            bubbles.clear()
            // Loaded rows take fresh keys from the same counter.
            rows.forEach { bubbles += Bubble(keyGen.incrementAndGet(), it.role, it.content) }
            liveId.value = chatId
            selfCreated.value = false
            // Lets regenerate and report work on a loaded conversation, falling back to an empty
            // string when it has no user message.
            lastUserText.value = rows.lastOrNull { it.role == "user" }?.content.orEmpty()
            // The list was just rebuilt from rows, so rows.lastIndex is also the last bubble's
            // index.
            if (rows.isNotEmpty()) listState.scrollToItem(rows.lastIndex)
        } catch (e: Exception) {
            // A cancelled load rethrows here instead of showing the load notice.
            ensureActive()
            notice.value = "تعذّر تحميل المحادثة"
        }
    }

    // Records the attempt time, then sends with every shared state; send itself decides whether
    // anything goes out.
    val sendNow = {
        lastSendAt.value = System.currentTimeMillis()
        send(
            attachments, app, keyGen, bubbles, listState, scope, draft, streaming, notice, lastUserText,
            lastWasNetwork, ask, onPersisted, liveId, selfCreated, tier, uploading, activity, streamJob,
        )
    }

    // Called during composition; its result is invoked as the Scaffold's bottom bar.
    val bottomBar = ChatBottomBar(
        attachments = attachments, activityState = activity, noticeState = notice,
        copiedState = copied, permissionAskState = ask, onOpenPermissions = onOpenPermissions,
        uploadingState = uploading, scope = scope, app = app, liveIdState = liveId,
        draftState = draft, onOpenCall = onCall, keyGen = keyGen, listState = listState,
        onConversationCreated = onPersisted, attachMenuState = attachMenu, imagePicker = imagePicker,
        filePicker = filePicker, streamingState = streaming, lastSendAtState = lastSendAt,
        streamJobState = streamJob, bubbles = bubbles, lastWasNetworkState = lastWasNetwork,
        lastUserTextState = lastUserText, selfCreatedState = selfCreated, tierState = tier,
    )
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("GALLETRO", fontSize = 17.sp) },
                navigationIcon = { IconButton(onClick = onMenu) { Icon(Icons.Default.Menu, "القائمة") } },
                actions = {
                    Box {
                        TextButton(onClick = { tierMenu = true }) { Text(tier.value.label, fontSize = 13.sp) }
                        DropdownMenu(expanded = tierMenu, onDismissRequest = { tierMenu = false }) {
                            // Picking a tier closes the menu, sets it for the next request and
                            // saves it, so VfmTier.load restores it next time.
                            VfmTier.entries.forEach { t ->
                                DropdownMenuItem(
                                    text = {
                                        Column {
                                            Text(t.label)
                                            Text(t.hint, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        }
                                    },
                                    onClick = {
                                        tierMenu = false
                                        tier.value = t
                                        VfmTier.save(context, t)
                                    },
                                )
                            }
                        }
                    }
                    IconButton(onClick = onNewChat) { Icon(Icons.Default.Add, "محادثة جديدة") }
                },
            )
        },
        bottomBar = { bottomBar() },
    ) { padding ->
        if (bubbles.isEmpty()) {
            // With no rows the suggestions take the place of the list.
            Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("كيف أساعدك اليوم؟", fontSize = 22.sp, modifier = Modifier.padding(bottom = 16.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                    // A chip fills the composer; the auto-send ones also call sendNow, which still
                    // returns early while streaming or uploading.
                    suggestions.forEach { s ->
                        SuggestionChip(
                            onClick = {
                                draft.value = s.text
                                if (s.autoSend) sendNow()
                            },
                            label = { Text("${s.emoji} ${s.text}") },
                        )
                    }
                }
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are keyed by Bubble.key, so a reply updated by replacing its bubble keeps
                // its place and state.
                items(
                    count = bubbles.size,
                    key = ItemKeyLambda({ _, b -> (b as Bubble).key }, bubbles),
                    contentType = ItemContentTypeLambda(bubbles),
                ) { index ->
                    val b = bubbles[index]
                    // Only the last row can be the reply still streaming or offer regenerate.
                    val last = index == bubbles.lastIndex
                    val actions: List<Triple<ImageVector, String, () -> Unit>> = when {
                        // User rows get only the edit action.
                        b.role == "user" -> listOf(Triple(Icons.Default.Edit, "تعديل", StripAttachmentsAction(b, draft)))
                        // A reply still being written gets its actions once it is done.
                        last && streaming.value -> emptyList()
                        else -> listOfNotNull(
                            Triple(Icons.Default.ContentCopy, "نسخ", CopyAction(b, clipboard, copied)),
                            Triple(Icons.Default.Share, "مشاركة", ShareAction(b, context)),
                            Triple(Icons.Default.Flag, "إبلاغ", ReportAction(b, reportTarget)),
                            if (!last) null else Triple(
                                Icons.Default.Refresh, "إعادة التوليد",
                                RegenerateAction(
                                    bubbles, streaming, lastUserText, notice, scope, keyGen, app, onPersisted,
                                    liveId, selfCreated, tier, activity, draft, streamJob,
                                ),
                            ),
                        )
                    }
                    // Action icons come from the list built above; an empty list shows none.
                    BubbleRow(b, media, actions)
                }
            }
        }
    }

    // A report goes out only after this confirmation, with the user's optional note.
    reportTarget.value?.let { target ->
        var note by remember { mutableStateOf("") }
        // The note is remembered inside this conditional block, so it is forgotten when the dialog
        // closes and starts empty the next time.
        AlertDialog(
            onDismissRequest = { reportTarget.value = null },
            title = { Text("الإبلاغ عن هذا الرد") },
            text = { OutlinedTextField(note, { note = it }, placeholder = { Text("ما المشكلة؟ (اختياري)") }) },
            confirmButton = {
                TextButton(onClick = {
                    reportTarget.value = null
                    scope.launch {
                        // The report carries the last user message, the note, the reported text
                        // and the current conversation id; any thrown failure becomes the failure
                        // notice.
                        notice.value = runCatching {
                            app.client.reportFailure(lastUserText.value, note, target, liveId.value)
                        }.fold({ "وصل البلاغ، شكرًا لك" }, { "تعذّر إرسال البلاغ" })
                    }
                }) { Text("إرسال البلاغ") }
            },
            dismissButton = { TextButton(onClick = { reportTarget.value = null }) { Text("إلغاء") } },
        )
    }
}

/** A user bubble (plain text) or an assistant bubble (Markdown), with its action icons below. */
@Composable
private fun BubbleRow(bubble: Bubble, media: MediaLoader, actions: List<Triple<ImageVector, String, () -> Unit>>) {
    val mine = bubble.role == "user"
    // User rows align to the end and assistant rows to the start.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        if (mine) {
            Text(
                bubble.content,
                Modifier
                    .widthIn(max = 320.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(18.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        } else if (bubble.content.isEmpty()) {
            // The reply's first words have not arrived yet.
            Text("…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 20.sp)
        } else {
            // Assistant text is rendered as Markdown, with the loader for any media it references.
            MarkdownMessage(bubble.content, media, Modifier.fillMaxWidth())
        }
        Row {
            // Each triple is icon, label and click action, drawn in list order.
            actions.forEach { (icon, label, action) ->
                IconButton(onClick = action, modifier = Modifier.size(34.dp)) {
                    Icon(icon, label, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Sends the composer's text with the staged attachments (already uploaded; listed as `📎` lines).
 * A phone action is handled on the device instead and never reaches the model; the first message
 * creates the conversation. A failure puts the text back in the composer.
 */
fun send(
    attachments: SnapshotStateList<PendingAttachment>,
    app: GalletroApp,
    keyGen: AtomicLong,
    bubbles: SnapshotStateList<Bubble>,
    listState: LazyListState,
    scope: CoroutineScope,
    draft: MutableState<String>,
    streaming: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    lastUserTextState: MutableState<String>,
    lastWasNetworkState: MutableState<Boolean>,
    permissionAskState: MutableState<PhoneIntelligence.Capability?>,
    onConversationCreated: (String) -> Unit,
    liveIdState: MutableState<String?>,
    selfCreatedState: MutableState<Boolean>,
    tierState: MutableState<VfmTier>,
    uploading: MutableState<Boolean>,
    activityState: MutableState<String?>,
    streamJobState: MutableState<Job?>,
) {
    // Trimmed text; a blank draft counts as empty.
    val text = draft.value.trim()
    // No-op when there is nothing to send, a reply is streaming, or an upload is in progress.
    if ((text.isEmpty() && attachments.isEmpty()) || streaming.value || uploading.value) return
    noticeState.value = null
    // Phone actions are looked for only when nothing is attached.
    if (attachments.isEmpty()) app.phone.recognize(text)?.let { action ->
        // Without its permission the action waits in the composer, and the ask row opens the
        // permissions screen.
        val missing = app.phone.missing(action)
        // Assigned either way, so a recognised action that has its permission clears an earlier
        // ask row.
        permissionAskState.value = missing
        // Returns with the draft untouched, so the request is still there after the permission is
        // granted.
        if (missing != null) return
        draft.value = ""
        bubbles += Bubble(keyGen.incrementAndGet(), "user", text)
        // The device's result is shown as the reply; no conversation is created and nothing is
        // sent to the server.
        bubbles += Bubble(keyGen.incrementAndGet(), "assistant", app.phone.execute(action))
        return
    }
    // The retry replaces the user bubble its failed attempt left behind.
    if (lastWasNetworkState.value && bubbles.lastOrNull()?.role == "user") bubbles.removeAt(bubbles.lastIndex)
    // Example: text "hi" with a.pdf attached gives "hi\n📎 a.pdf"; empty text with the same file
    // gives "📎 a.pdf", because empty parts are filtered out.
    val content = (listOf(text) + attachments.map { "📎 ${it.filename}" }).filter { it.isNotEmpty() }.joinToString("\n")
    val ids = attachments.map { it.id }
    draft.value = ""
    // The ids were copied just above, so clearing the staged chips does not lose what the request
    // carries.
    attachments.clear()
    lastUserTextState.value = content
    bubbles += Bubble(keyGen.incrementAndGet(), "user", content)
    val replyKey = keyGen.incrementAndGet()
    // The empty reply bubble shows the waiting mark until the stream fills it.
    bubbles += Bubble(replyKey, "assistant", "")
    streaming.value = true
    // Stored so stopGeneration can cancel this job.
    streamJobState.value = scope.launch {
        try {
            listState.scrollToItem(bubbles.lastIndex)
            // A successful reply stores false, so the next send keeps the user bubble.
            lastWasNetworkState.value = reply(
                app, content, ids, text, replyKey, bubbles, tierState, noticeState, activityState, draft,
                liveIdState, selfCreatedState, onConversationCreated,
            )
        } finally {
            // Runs on success, failure and cancellation, so sending is always unblocked.
            streaming.value = false
        }
    }
}

/** Drops the last reply and asks for it again with the last message the user sent. */
fun regenerate(
    bubbles: SnapshotStateList<Bubble>,
    streaming: MutableState<Boolean>,
    lastUserText: MutableState<String>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    keyGen: AtomicLong,
    app: GalletroApp,
    onConversationCreated: (String) -> Unit,
    liveId: MutableState<String?>,
    selfCreated: MutableState<Boolean>,
    tier: MutableState<VfmTier>,
    activity: MutableState<String?>,
    draft: MutableState<String>,
    streamJob: MutableState<Job?>,
) {
    // The stored content may include 📎 lines, but no attachment ids are sent, so the files reach
    // the request only as those names.
    val content = lastUserText.value
    if (streaming.value || content.isBlank()) return
    // Drops the last row only when it is a reply; a lone user message is simply answered again.
    if (bubbles.lastOrNull()?.role == "assistant") bubbles.removeAt(bubbles.lastIndex)
    notice.value = null
    val replyKey = keyGen.incrementAndGet()
    bubbles += Bubble(replyKey, "assistant", "")
    streaming.value = true
    streamJob.value = scope.launch {
        try {
            // The result is ignored, so a regenerate never changes lastWasNetwork.
            reply(
                app, content, emptyList(), content, replyKey, bubbles, tier, notice, activity, draft,
                liveId, selfCreated, onConversationCreated,
            )
        } finally {
            streaming.value = false
        }
    }
}

/**
 * Streams the reply to [content] into the bubble [replyKey] with the chosen tier. On a failure
 * before any words arrive the empty reply goes, [retryText] goes back into the composer and the
 * notice says why; returns true when that failure was the network's.
 */
private suspend fun reply(
    app: GalletroApp,
    content: String,
    attachmentIds: List<String>,
    retryText: String,
    replyKey: Long,
    bubbles: SnapshotStateList<Bubble>,
    tier: MutableState<VfmTier>,
    notice: MutableState<String?>,
    activity: MutableState<String?>,
    draft: MutableState<String>,
    liveId: MutableState<String?>,
    selfCreated: MutableState<Boolean>,
    onConversationCreated: (String) -> Unit,
): Boolean {
    try {
        val id = ensureConversation(app, liveId, selfCreated, onConversationCreated)
        // Sends the tier's wire value with the content and attachment ids; the collector writes
        // text into the replyKey bubble and the activity line.
        app.client.streamMessage(id, content, attachmentIds, tier = tier.value.wire)
            .collect(StreamReplyCollector(bubbles, replyKey, activity))
        // Reported again once the exchange is saved, so the drawer shows its title and order.
        onConversationCreated(id)
        // False marks success, so send does not treat the next attempt as a retry.
        return false
    } catch (e: Exception) {
        // After stopGeneration the cancellation rethrows here, so the draft and notice stay as
        // they are.
        currentCoroutineContext().ensureActive()
        // The failed text goes back into the composer; for regenerate this is the last user
        // message.
        draft.value = retryText
        notice.value = if (e is IOException) "تعذّر الاتصال بالخادم، رسالتك في مربع الكتابة لإعادة المحاولة"
        else e.message ?: "تعذّر إرسال الرسالة"
        // Only IOException counts as a network failure; a missing id from ensureConversation is
        // thrown as one.
        return e is IOException
    } finally {
        activity.value = null
        // Removes the reply only when nothing arrived, so partial text stays after a stop or
        // failure.
        bubbles.removeAll { it.key == replyKey && it.content.isEmpty() }
    }
}

/** The live conversation's id; the first call creates it and reports it through [onCreated]. */
private suspend fun ensureConversation(
    app: GalletroApp,
    liveId: MutableState<String?>,
    selfCreated: MutableState<Boolean>,
    onCreated: (String) -> Unit,
): String = liveId.value ?: (parseConversationId(app.client.createConversation()) ?: throw IOException("no id")).also {
    // Both states are set before onCreated, so when a chatId change reaches the load effect, it
    // sees this id as the screen's own and does not reload.
    selfCreated.value = true
    liveId.value = it
    onCreated(it)
}

/** Cancels the streaming reply; what has arrived stays. */
fun stopGeneration(streamJob: MutableState<Job?>, streaming: MutableState<Boolean>, activity: MutableState<String?>) {
    // Cancelling runs the job's finally blocks as well: send clears streaming, and reply removes a
    // reply that is still empty.
    streamJob.value?.cancel()
    streamJob.value = null
    // Cleared here as well, so the composer is usable again at once rather than only when the job
    // ends.
    streaming.value = false
    activity.value = null
}

/** The activity line while the model uses a tool, e.g. «يبحث في الويب…». */
fun toolLabel(tool: String?, scene: Int?, scenes: Int?): String {
    // Example: tool "web_search", scene 2 of 5 gives «يبحث في الويب (المشهد 2 من 5)…»; if either
    // scene value is null, only the phrase and the ellipsis remain.
    val what = when (tool) {
        "web_search" -> "يبحث في الويب"
        null -> "يستخدم أداة"
        else -> "يستخدم $tool"
    }
    return if (scene != null && scenes != null) "$what (المشهد $scene من $scenes)…" else "$what…"
}

/** The ask row's button text: which permission the phone action needs. */
@Composable
fun PermissionLabel(cap: PhoneIntelligence.Capability) {
    Text("🔐 يلزم إذن «${cap.label}»، افتح الأذونات", fontSize = 13.sp)
}

/** A staged attachment in the composer, with its remove button. */
@Composable
fun AttachmentChip(attachment: PendingAttachment, onRemove: () -> Unit) {
    Row(
        Modifier
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Images get a picture mark and other files a clip, on a single line.
        Text((if (attachment.isImage) "🖼 " else "📎 ") + attachment.filename, fontSize = 12.sp, maxLines = 1)
        IconButton(onClick = onRemove, modifier = Modifier.size(30.dp)) {
            Icon(Icons.Default.Close, "إزالة المرفق", Modifier.size(14.dp))
        }
    }
}

/** Puts [text] on the clipboard; the «نُسخ ✓» line shows for two seconds. */
fun copyText(clipboard: ClipboardManager, copied: MutableState<Boolean>, text: String) {
    clipboard.setText(AnnotatedString(text))
    copied.value = true
    // Posted on the main looper, so copied is reset on the thread Compose state is read from, two
    // seconds after each copy.
    Handler(Looper.getMainLooper()).postDelayed({ copied.value = false }, 2_000)
}

/** Hands [text] to the system share sheet. */
fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The chooser is started with FLAG_ACTIVITY_NEW_TASK, which Android requires when the context
    // is not an activity.
    context.startActivity(Intent.createChooser(send, "مشاركة").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
