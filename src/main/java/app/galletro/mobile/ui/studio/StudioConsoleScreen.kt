/*
 * Runs the console side of a studio session from the phone. While there is no pairing, the screen
 * shows a code field. A StudioPairing parsed from studioPair's response is stored in pairing, and
 * that starts a LaunchedEffect keyed on it. The effect publishes the paired event, then collects
 * the session's event stream. Prompts and hand-written JSON objects both go through the local
 * publish helper. It toggles busy, sets a StatusNote built by deliveryOf from the result and the
 * live flag, and returns success so the caller can clear its field. Incoming data frames are
 * appended as raw strings and listed below the controls.
 */
package app.galletro.mobile.ui.studio

import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.StudioPairing
import app.galletro.mobile.core.model.parseStudioPairing
import app.galletro.mobile.core.model.studioPairedEvent
import app.galletro.mobile.core.model.studioPromptEvent
import app.galletro.mobile.core.net.ApiException
import app.galletro.mobile.core.net.StudioFrame
import app.galletro.mobile.ui.common.BackNavigationIcon
import app.galletro.mobile.ui.common.ErrorText
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The console side of a studio session, on the phone: pairs with a code, announces itself, sends
 * prompts and raw frames with each one's delivery, and lists the frames that arrive.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioConsoleScreen(app: GalletroApp, onBack: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var pairing by remember { mutableStateOf<StudioPairing?>(null) }
    // True between the stream's Open frame and the flow's completion; it is passed to deliveryOf
    // with each publish result.
    var live by remember { mutableStateOf(false) }
    // Raw payload strings in arrival order. Nothing here parses or trims them, so the list only
    // grows while the screen stays composed.
    var frames by remember { mutableStateOf<List<String>>(emptyList()) }
    var prompt by remember { mutableStateOf("") }
    var frame by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<StatusNote?>(null) }
    // One flag for pairing and both send buttons, so only one request is in flight at a time.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Publishes one frame and shows its delivery; true when it went out.
    suspend fun publish(sid: String, event: JsonObject): Boolean {
        busy = true
        // A failure that is not an ApiException, such as an I/O or serialization error, shows the
        // generic send message instead of its own text.
        val sent = runCatching { app.client.studioPublish(sid, event) }
            .onSuccess { note = deliveryOf(it, live).note() }
            .onFailure { note = StatusNote((it as? ApiException)?.message ?: "تعذّر الإرسال", false) }
        busy = false
        // Callers clear their input only on true, so a failed send keeps the typed text for
        // another try.
        return sent.isSuccess
    }

    // Keyed on pairing, so the effect starts when the pairing lands and is cancelled, with its
    // stream, when the screen leaves composition.
    LaunchedEffect(pairing) {
        // With no pairing the effect returns at once, so nothing is published or collected before
        // pairing.
        val sid = pairing?.sessionId ?: return@LaunchedEffect
        // Announced before the own feed opens, so the count is the phone side's alone.
        publish(sid, studioPairedEvent())
        // catch stores upstream failures in error. onCompletion runs on normal end, on failure and
        // on cancellation alike, so live returns to false in every case.
        app.client.studioEvents(sid)
            .catch { error = (it as? ApiException)?.message ?: "انقطع البث المباشر — تحقق من الاتصال" }
            .onCompletion { live = false }
            .collect {
                // Each data frame builds a new list rather than mutating the old one; assigning
                // the new list is what triggers recomposition.
                when (it) {
                    StudioFrame.Open -> live = true
                    is StudioFrame.Data -> frames = frames + it.payload
                }
            }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("وحدة تحكم الاستوديو") },
            navigationIcon = { BackNavigationIcon(onBack) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        ) {
            item {
                // Copied to a local val so the non-null smart cast holds inside the click lambdas,
                // which capture current.sessionId.
                val current = pairing
                // Once pairing is set, nothing in this screen sets it back to null, so the code
                // form does not return.
                if (current == null) {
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
                                // The code is trimmed before sending, e.g. " 4821 " goes out as
                                // "4821".
                                runCatching { parseStudioPairing(app.client.studioPair(code.trim())) }
                                    .onSuccess {
                                        // A null from parseStudioPairing means the response could
                                        // not be read, which is reported differently from a
                                        // network or API failure.
                                        if (it == null) error = "ردّ الخادم غير مفهوم"
                                        else pairing = it
                                    }
                                    .onFailure { error = (it as? ApiException)?.message ?: "تعذّر الاقتران — تحقق من الاتصال" }
                                // Reached after either outcome, so the button re-enables whether
                                // pairing succeeded or failed.
                                busy = false
                            }
                        },
                        enabled = !busy && code.isNotBlank(),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("اقتران") }
                } else {
                    Text("مقترن: ${current.workspace}", fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    TextField(
                        value = prompt,
                        onValueChange = { prompt = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("طلب") },
                    )
                    Spacer(Modifier.height(8.dp))
                    // The prompt is trimmed before sending, and the field clears only when publish
                    // returns true.
                    Button(
                        onClick = { scope.launch { if (publish(current.sessionId, studioPromptEvent(prompt.trim()))) prompt = "" } },
                        enabled = !busy && prompt.isNotBlank(),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("إرسال الطلب") }
                    Spacer(Modifier.height(10.dp))
                    TextField(
                        value = frame,
                        onValueChange = { frame = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("إطار JSON") },
                        textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The text must parse to a JSON object: "[1,2]" parses but fails the cast, and
                    // broken text fails the parse. Either way the result is null, an error note is
                    // set and no request is made.
                    OutlinedButton(
                        onClick = {
                            val event = runCatching { Json.parseToJsonElement(frame) as JsonObject }.getOrNull()
                            if (event == null) note = StatusNote("الإطار ليس كائن JSON صالحًا", false)
                            else scope.launch { if (publish(current.sessionId, event)) frame = "" }
                        },
                        enabled = !busy && frame.isNotBlank(),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("إرسال الإطار") }
                }
                // note reports the last send and error reports pairing or stream failures; they
                // are separate, so both can show at once.
                note?.let {
                    Text(it.text, fontSize = 12.sp, color = if (it.ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                }
                error?.let { ErrorText(it) }
                // The heading appears only once at least one frame has arrived.
                if (frames.isNotEmpty()) Text("الإطارات الواردة", fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
            }
            // Items have no keys, so rows are identified by position; because frames are only
            // appended, earlier rows keep their places.
            items(frames) { f ->
                Text(f, fontFamily = FontFamily.Monospace, fontSize = 11.sp, lineHeight = 16.sp, modifier = Modifier.padding(vertical = 3.dp))
            }
        }
    }
}
