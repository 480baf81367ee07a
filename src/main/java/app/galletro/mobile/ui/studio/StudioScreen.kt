/*
 * Runs the phone side of a studio session as a single screen. The user's code goes to studioPair.
 * A parsed StudioPairing resets all session state and is stored in pairing, which keys a
 * LaunchedEffect. That effect collects the session's event stream and folds each parsed
 * StudioEvent into the workspace, task, activity and permission-queue states. Ending the session,
 * by the button or by an Ended event, sets pairing back to null; that cancels the feed and returns
 * to the code form, with the end reason shown above it. Permission requests appear one at a time
 * in a modal dialog and leave the queue only once a decision is published or an Answered event
 * arrives.
 */
package app.galletro.mobile.ui.studio

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.StudioActivity
import app.galletro.mobile.core.model.StudioEvent
import app.galletro.mobile.core.model.StudioPairing
import app.galletro.mobile.core.model.StudioPermission
import app.galletro.mobile.core.model.StudioTask
import app.galletro.mobile.core.model.parseStudioEvent
import app.galletro.mobile.core.model.parseStudioPairing
import app.galletro.mobile.core.model.studioDecisionEvent
import app.galletro.mobile.core.model.studioPromptEvent
import app.galletro.mobile.core.net.ApiException
import app.galletro.mobile.core.net.StudioFrame
import app.galletro.mobile.ui.common.BackNavigationIcon
import app.galletro.mobile.ui.common.ErrorText
import app.galletro.mobile.ui.common.RoundCard
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

/**
 * Pairs the phone with the desktop console by the code it shows, then follows the session's live
 * feed (workspace, tasks, activity), answers the agent's permission requests one at a time, sends
 * prompts to the console and ends the session.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioScreen(app: GalletroApp, onBack: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var pairing by remember { mutableStateOf<StudioPairing?>(null) }
    var workspace by remember { mutableStateOf("") }
    var tasks by remember { mutableStateOf<List<StudioTask>>(emptyList()) }
    var activity by remember { mutableStateOf<List<StudioActivity>>(emptyList()) }
    // Pending permission requests in arrival order. An Ask whose id is already queued is ignored,
    // and an Answered event or a published decision removes the request by id.
    var queue by remember { mutableStateOf<List<StudioPermission>>(emptyList()) }
    var live by remember { mutableStateOf(false) }
    // Set by a Paired event and reset only by a new pairing; in the status line it takes
    // precedence over live.
    var consolePaired by remember { mutableStateOf(false) }
    // End reason shown on the code form, taken from an Ended event or the local end button;
    // cleared by the next successful pairing.
    var ended by remember { mutableStateOf<String?>(null) }
    var prompt by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<StatusNote?>(null) }
    // Shared by pairing, sending and ending, so these buttons disable one another while a call is
    // running.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Kept apart from busy so that a pending decision disables only the dialog, not the screen
    // behind it.
    var deciding by remember { mutableStateOf(false) }
    var decisionError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The feed lives as long as the pairing; a new pairing restarts it, and an unpaired screen has
    // none.
    LaunchedEffect(pairing) {
        // With no pairing the effect returns at once, so the code form runs with no stream open.
        val sid = pairing?.sessionId ?: return@LaunchedEffect
        // catch stores upstream failures in error. onCompletion runs on normal end, failure or
        // cancellation, so live returns to false whenever the stream stops.
        app.client.studioEvents(sid)
            .catch { error = (it as? ApiException)?.message ?: "انقطع البث المباشر — تحقق من الاتصال" }
            .onCompletion { live = false }
            .collect { frame ->
                when (frame) {
                    // Open and Heartbeat both set live to true; only the flow's completion sets it
                    // back to false.
                    StudioFrame.Open -> live = true
                    is StudioFrame.Data -> when (val e = parseStudioEvent(frame.payload)) {
                        is StudioEvent.Snapshot -> {
                            // A snapshot replaces tasks and activity wholesale. A null workspace
                            // keeps the current name, e.g. the one taken from the pairing
                            // response.
                            e.workspace?.let { workspace = it }
                            tasks = e.tasks
                            activity = e.activity
                        }
                        is StudioEvent.Step -> activity = activity + e.entry
                        // Paired only marks the console side as connected. The next two branches
                        // keep queue free of duplicate ids: an Ask for an id already waiting is
                        // dropped, and Answered removes that id.
                        StudioEvent.Paired -> consolePaired = true
                        is StudioEvent.Ask -> if (queue.none { it.id == e.request.id }) queue = queue + e.request
                        is StudioEvent.Answered -> queue = queue.filterNot { it.id == e.requestId }
                        // A heartbeat carries no data; it only confirms that the stream is up.
                        StudioEvent.Heartbeat -> live = true
                        // Ending unpairs, which cancels this feed.
                        is StudioEvent.Ended -> { ended = e.reason; pairing = null }
                        // Payloads that parseStudioEvent cannot read give null and are skipped
                        // without touching state.
                        null -> Unit
                    }
                }
            }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("الاستوديو") },
            navigationIcon = { BackNavigationIcon(onBack) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // Copied to a local val so the smart cast holds in the click lambdas, which capture
            // current.sessionId.
            val current = pairing
            if (current == null) {
                item {
                    // After an end, the reason stays above the code field until the next
                    // successful pairing clears it.
                    ended?.let { Text("انتهت الجلسة: $it", fontSize = 13.sp, modifier = Modifier.padding(bottom = 10.dp)) }
                    Text("أدخل رمز الاقتران الظاهر في وحدة التحكم على الحاسبة", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(10.dp))
                    TextField(
                        value = code,
                        onValueChange = { code = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("رمز الاقتران") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = {
                            busy = true
                            error = null
                            scope.launch {
                                // The code is trimmed before sending, and a null parse result is
                                // reported differently from a failed request.
                                runCatching { parseStudioPairing(app.client.studioPair(code.trim())) }
                                    .onSuccess {
                                        if (it == null) error = "ردّ الخادم غير مفهوم"
                                        else {
                                            // A fresh session starts from an empty feed.
                                            workspace = it.workspace
                                            // These are cleared before pairing is assigned. The
                                            // new feed starts only when pairing changes, so its
                                            // first events never mix with the previous session's
                                            // tasks, activity or queue.
                                            tasks = emptyList(); activity = emptyList(); queue = emptyList()
                                            consolePaired = false; ended = null; note = null
                                            pairing = it
                                        }
                                    }
                                    .onFailure { error = (it as? ApiException)?.message ?: "تعذّر الاقتران — تحقق من الاتصال" }
                                // Runs after either outcome, so the pair button re-enables on
                                // failure too.
                                busy = false
                            }
                        },
                        enabled = !busy && code.isNotBlank(),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("اقتران") }
                    // On this form, error shows pairing failures and also any stream error left
                    // over from the last session.
                    error?.let { ErrorText(it) }
                }
            } else {
                item {
                    RoundCard(Modifier.fillMaxWidth()) {
                        Text(workspace, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Text(
                            when {
                                // consolePaired wins over live, so once the other side has
                                // announced itself this line says connected even if the stream has
                                // since dropped.
                                consolePaired -> "الحاسبة متصلة"
                                live -> "متصل بالجلسة"
                                else -> "جارٍ الاتصال…"
                            },
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    error?.let { ErrorText(it) }
                }
                // Section headings appear only when their list has entries.
                if (tasks.isNotEmpty()) item { Text("المهام", fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)) }
                // Tasks and activity rows have no keys, so they are identified by position; a
                // snapshot that reorders tasks simply redraws the rows.
                items(tasks) { t -> Text("• ${t.title} — ${t.status}", fontSize = 13.sp) }
                if (activity.isNotEmpty()) item { Text("النشاط", fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)) }
                items(activity) { a ->
                    Row(Modifier.padding(vertical = 3.dp)) {
                        // ok is three-state: unknown shows as still running.
                        Text(when (a.ok) { true -> "✓ "; false -> "✗ "; null -> "… " }, fontSize = 13.sp)
                        // Tool name and summary are joined with two spaces, with no column
                        // alignment.
                        Text("${a.tool}  ${a.summary}", fontSize = 13.sp)
                    }
                }
                item {
                    Spacer(Modifier.height(14.dp))
                    TextField(
                        value = prompt,
                        onValueChange = { prompt = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("اكتب طلبًا للوكيل") },
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            busy = true
                            scope.launch {
                                // The prompt is trimmed, and the field clears only on success. The
                                // note comes from deliveryOf with the current live flag; on
                                // failure it falls back to the API message or a generic one.
                                runCatching { app.client.studioPublish(current.sessionId, studioPromptEvent(prompt.trim())) }
                                    .onSuccess { prompt = ""; note = deliveryOf(it, live).note() }
                                    .onFailure { note = StatusNote((it as? ApiException)?.message ?: "تعذّر الإرسال", false) }
                                busy = false
                            }
                        },
                        enabled = !busy && prompt.isNotBlank(),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("إرسال") }
                    note?.let {
                        Text(it.text, fontSize = 12.sp, color = if (it.ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                    }
                    Spacer(Modifier.height(14.dp))
                    OutlinedButton(
                        onClick = {
                            busy = true
                            scope.launch {
                                // On success the screen unpairs locally, which cancels the feed.
                                // On failure pairing stays, and the error shows in the card so the
                                // user can retry.
                                runCatching { app.client.studioEnd(current.sessionId) }
                                    .onSuccess { ended = "أنهيت الجلسة"; pairing = null }
                                    .onFailure { error = (it as? ApiException)?.message ?: "تعذّر إنهاء الجلسة" }
                                busy = false
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("إنهاء الجلسة") }
                }
            }
        }
    }

    // Requests queue up in arrival order; the first one shows, the rest are counted behind it.
    val request = queue.firstOrNull()
    // sid is read from pairing here, so the dialog vanishes as soon as the session ends, even
    // though queue is only emptied by the next pairing.
    val sid = pairing?.sessionId
    if (request != null && sid != null) {
        // The dismiss handler does nothing, so back presses and outside taps cannot close the
        // dialog; only a decision or an end of session removes it.
        Dialog(onDismissRequest = {}) {
            Surface(shape = RoundedCornerShape(20.dp)) {
                // queued counts the requests waiting behind the one shown: a queue of three passes
                // 2, and a queue of one passes 0.
                PermissionDialogContent(
                    request = request,
                    error = decisionError,
                    busy = deciding,
                    onDecide = { approved, disableConfirms ->
                        deciding = true
                        decisionError = null
                        scope.launch {
                            // The request leaves queue only after the publish succeeds. On failure
                            // it stays first, the dialog stays open with decisionError set, and
                            // the user can decide again.
                            runCatching { app.client.studioPublish(sid, studioDecisionEvent(request.id, approved, disableConfirms)) }
                                .onSuccess { queue = queue.filterNot { it.id == request.id } }
                                .onFailure { decisionError = (it as? ApiException)?.message ?: "تعذّر إرسال القرار — أعد المحاولة" }
                            // Runs after either outcome, so the dialog's controls re-enable for a
                            // retry or for the next request.
                            deciding = false
                        }
                    },
                    queued = queue.size - 1,
                )
            }
        }
    }
}
