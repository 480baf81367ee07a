/*
 * Shows the user's support tickets, lets them file a new one and lets them read and answer an
 * existing one, all through calls on app.client. Every piece of state lives in remembered
 * variables inside SupportScreen. A local suspend reload fetches and parses the list; it runs once
 * on first composition and again after each successful create or reply. Two AlertDialogs sit above
 * the Scaffold, one driven by the creating flag and one by the open ticket, and a shared busy flag
 * blocks sending and dismissal while a request is in flight.
 */
package app.galletro.mobile.ui.support

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.TicketRow
import app.galletro.mobile.core.model.parseTickets
import app.galletro.mobile.ui.common.BackNavigationIcon
import app.galletro.mobile.ui.common.ErrorText
import app.galletro.mobile.ui.common.shortDate

import kotlinx.coroutines.launch

// الدعم الفنّي — تذاكر + محادثة.

private val CATEGORIES = listOf(
    Category("billing", "فوترة"),
    Category("technical", "عطل تقني"),
    Category("account", "الحساب"),
    Category("other", "غير ذلك"),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportScreen(app: GalletroApp, onBack: () -> Unit) {
    // Replaced wholesale by each successful reload; stays as the last good list when a reload
    // fails.
    var tickets by remember { mutableStateOf<List<TicketRow>>(emptyList()) }
    // Starts true so the first frame shows a spinner, and only reload clears it; later reloads
    // never set it back, so the list stays on screen while refreshing.
    var loading by remember { mutableStateOf(true) }
    // Holds the message from the latest failed request, whether list, create or reply, and is
    // cleared only by a successful reload.
    var error by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    // The ticket shown in the detail dialog, with null meaning that dialog is closed.
    var open by remember { mutableStateOf<TicketRow?>(null) }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // Reset to the first category code, billing, each time the new-ticket dialog is opened from
    // the button.
    var category by remember { mutableStateOf(CATEGORIES.first().code) }
    var reply by remember { mutableStateOf("") }
    // Shared by both dialogs: while true, the send buttons are disabled and neither dialog can be
    // dismissed, so a dialog never closes under a pending request.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Suspends until the list call finishes. runCatching turns both network and parse failures
    // into the error message, and loading is cleared on both paths so the spinner cannot hang.
    suspend fun reload() {
        runCatching { parseTickets(app.client.listTickets()) }
            .onSuccess { list ->
                tickets = list
                // حدّث التذكرة المفتوحة بقيمتها الجديدة (رسائل جديدة) إن كانت مفتوحة.
                open = open?.let { cur -> list.find { it.id == cur.id } ?: cur }
                // A success wipes any earlier create or reply error as well, since all three share
                // this one field.
                error = null
            }
            .onFailure { error = "تعذّر تحميل التذاكر — تحقّق من الاتصال" }
        loading = false
    }
    // Keyed on Unit, so the first fetch runs once per entry into the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("الدعم الفنّي") },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("تذكرة جديدة") },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = { subject = ""; body = ""; category = CATEGORIES.first().code; creating = true },
                containerColor = MaterialTheme.colorScheme.primary,
            )
        },
    ) { padding ->
        if (loading) {
            // Only the first load reaches this branch, because loading is never set back to true.
            Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // The error row sits above the tickets, so a failed refresh still shows the
                // previous list beneath it.
                error?.let { item { ErrorText(it) } }
                // The empty hint is suppressed when an error is shown, so a failed first load is
                // not presented as having no tickets.
                if (tickets.isEmpty() && error == null) item { SupportScreenEmpty() }
                // Keys are ticket ids, which must be unique within the list, as lazy list keys are
                // required to be.
                items(tickets, key = { it.id }) { t ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { reply = ""; open = t }
                            .padding(vertical = 12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The subject is clipped to one line with an ellipsis so every row keeps
                        // the same height.
                        Text(
                            text = t.subject,
                            fontSize = 15.sp,
                            lineHeight = 26.sp,
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(4.dp))
                        // Builds a line such as category label, status label, date and a count of
                        // messages, joined by middle dots; unknown codes fall through to their raw
                        // text via the helpers below.
                        Text(
                            text = "${categoryLabel(t.category)} · ${ticketStatusLabel(t.status)} · ${shortDate(t.createdAt)} · ${t.messages.size} رسالة",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                        )
                    }
                }
                // Trailing space lets the last row scroll clear of the floating button.
                item { Spacer(Modifier.height(80.dp)) }
            }
        }
    }

    // إنشاء تذكرة جديدة.
    if (creating) {
        // Dismissal is ignored while busy. On success the dialog closes and the list is reloaded;
        // on failure it stays open with the user's input intact and the error appears in the list
        // behind it.
        AlertDialog(
            onDismissRequest = { if (!busy) creating = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // Subject and body are trimmed before sending; the button's isNotBlank
                            // checks guarantee neither is empty after trimming.
                            runCatching { app.client.createTicket(subject.trim(), body.trim(), category) }
                                .onSuccess { creating = false; reload() }
                                .onFailure { error = "تعذّر إنشاء التذكرة — حاول بعد قليل" }
                            // Runs only after reload has finished on the success path, because
                            // reload is awaited inside the inline onSuccess block.
                            busy = false
                        }
                    },
                    enabled = !busy && subject.isNotBlank() && body.isNotBlank(),
                ) { Text("إرسال") }
            },
            dismissButton = { TextButton(onClick = { if (!busy) creating = false }) { Text("إلغاء") } },
            title = { Text("تذكرة جديدة") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    TextField(
                        value = subject,
                        onValueChange = { subject = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("العنوان") },
                    )
                    Spacer(Modifier.height(8.dp))
                    TextField(
                        value = body,
                        onValueChange = { body = it },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 8,
                        placeholder = { Text("اشرح المشكلة") },
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("التصنيف", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    // شبكة خيارات ٢×٢ للتصنيفات.
                    CATEGORIES.chunked(2).forEach { pair ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                        ) {
                            // With four categories chunked by two, this yields two rows of two; an
                            // odd count would leave a last row whose single chip takes the full
                            // width through weight.
                            pair.forEach { cat ->
                                val selected = category == cat.code
                                // Equal weights give each chip half the row, minus the end
                                // padding.
                                Chip(
                                    label = cat.label,
                                    selected = selected,
                                    onClick = { category = cat.code },
                                    modifier = Modifier.weight(1f).padding(end = 6.dp),
                                )
                            }
                        }
                    }
                }
            },
        )
    }

    // عرض التذكرة + الرسائل + ردّ.
    open?.let { cur ->
        AlertDialog(
            onDismissRequest = { if (!busy) open = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val text = reply.trim()
                        busy = true
                        scope.launch {
                            // The text was captured before launch, so edits made while sending
                            // do not change what goes out.
                            runCatching { app.client.replyTicket(cur.id, text) }
                                .onSuccess { reply = ""; reload() }
                                .onFailure { error = "تعذّر إرسال الرد" }
                            // Cleared after the awaited reload, so the button stays disabled until
                            // the refreshed ticket, now holding the new message, is on screen.
                            busy = false
                        }
                    },
                    enabled = !busy && reply.isNotBlank(),
                ) { Text("رد") }
            },
            dismissButton = { TextButton(onClick = { if (!busy) open = null }) { Text("إغلاق") } },
            title = { Text(cur.subject, fontSize = 15.sp) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        "${categoryLabel(cur.category)} · ${ticketStatusLabel(cur.status)} · ${shortDate(cur.createdAt)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The note shows when the ticket arrived without messages; the reply box below
                    // still works in that case.
                    if (cur.messages.isEmpty()) {
                        Text(
                            "ما وصلت رسائل هذي التذكرة مع القائمة. تقدر ترد وراح تنضاف لسجلّها.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            lineHeight = 20.sp,
                        )
                    }
                    // أقصى ارتفاع لعمود الرسائل حتى لا يفيض عن الشاشة.
                    Column(
                        modifier = Modifier.heightIn(max = 260.dp),
                    ) {
                        // Messages are drawn in list order, with no sorting applied here.
                        cur.messages.forEach { msg ->
                            val mine = msg.author == "user" || msg.author == "customer"
                            // Both sides are aligned to the start, so authorship is told apart by
                            // the small label and its colour rather than by position.
                            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalAlignment = Alignment.Start) {
                                Text(
                                    if (mine) "أنا" else "الدعم",
                                    color = if (mine) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
                                    fontSize = 10.sp,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(msg.body, fontSize = 13.sp, lineHeight = 21.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    TextField(
                        value = reply,
                        onValueChange = { reply = it },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 5,
                        placeholder = { Text("اكتب ردّك") },
                    )
                }
            },
        )
    }
}

/**
 * Maps a known code to its label, passes an unknown code through unchanged and gives a fallback
 * label for a blank one; for example billing gives its label, refund stays refund, and an empty
 * code gets the fallback.
 */
private fun categoryLabel(code: String): String =
    CATEGORIES.firstOrNull { it.code == code }?.label ?: code.ifBlank { "غير مصنَّف" }

/**
 * Five known status codes get labels; any other status, including an empty string, is shown as its
 * raw value.
 */
private fun ticketStatusLabel(status: String): String = when (status) {
    "closed" -> "مغلقة"
    "resolved" -> "محلولة"
    "pending" -> "بانتظار الردّ"
    "answered" -> "مُجابة"
    "open" -> "مفتوحة"
    else -> status
}

/** The list's hint when the user has no tickets yet. */
@Composable
private fun SupportScreenEmpty() {
    // The top padding pushes the hint down into the empty list area instead of hugging the app
    // bar.
    Column(Modifier.fillMaxWidth().padding(top = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("لا توجد تذاكر بعد", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

/**
 * A selectable pill used for the category grid; the selected state comes entirely from the caller,
 * which compares codes.
 */
@Composable
private fun Chip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(11.dp)
    // When selected, the fill is primary at sixteen percent alpha with a primary border; otherwise
    // the fill is transparent with the outline colour.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
    ) {
        // The text fills the chip's width and is centred, so labels of different lengths line up
        // inside chips of equal width.
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
