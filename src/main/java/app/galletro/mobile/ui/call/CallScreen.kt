/*
 * Runs a voice call in which each spoken transcript becomes one turn handled by askCallScreen. The
 * first turn is launched through callScreenCommand once the microphone permission is granted. A
 * turn routes the text to an in-app command, to the yes/no answer of a waiting phone action, to a
 * newly recognised phone action, or to a streamed assistant reply. It then waits for queued speech
 * and listens again while the call is active. The remembered caption, active, pendingAction and
 * conversationId states are shared by every turn, so a waiting action and the conversation id
 * carry over between turns. A command that clears active closes the screen through onClose.
 */
package app.galletro.mobile.ui.call

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.R
import app.galletro.mobile.core.model.parseConversationId
import app.galletro.mobile.phone.PhoneIntelligence
import app.galletro.mobile.voice.Cmd
import app.galletro.mobile.voice.VoiceEngine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The voice call: listens, asks the assistant, captions its reply and speaks it sentence by
 * sentence, then listens again until ended. A [commandIn] handed in runs as the first turn.
 */
@Composable
fun CallScreen(app: GalletroApp, onClose: () -> Unit, commandIn: String? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The line shown under the circle; each turn overwrites it with what it speaks or with an
    // error message.
    val caption = remember { mutableStateOf("") }
    // Cleared only by runCmd for commands that lead elsewhere; while false no turn reopens the
    // microphone, and the effect below closes the screen.
    val active = remember { mutableStateOf(true) }
    // Holds a recognised phone action until the next turn, whose text is then read only as its
    // yes/no answer.
    val pendingAction = remember { mutableStateOf<PhoneIntelligence.Action?>(null) }
    // Null until the first assistant turn creates a conversation; later turns reuse the same id,
    // so the call stays one conversation.
    val conversationId = remember { mutableStateOf<String?>(null) }
    // Remembered so recomposition keeps one engine; its speech callback goes through
    // callScreenTts.
    val engine = remember { VoiceEngine(context, scope) { callScreenTts(app, it) } }
    // Reassigned on every recomposition, but the states it captures are remembered, so every
    // transcript still launches a turn against the same shared state in the screen's scope.
    engine.onTranscript = { askCallScreen(app, engine, scope, pendingAction, caption, conversationId, active, it) }
    // Shared by the first effect and the permission result, so the first turn runs by whichever
    // path grants the microphone.
    val start: () -> Unit = {
        scope.launch { callScreenCommand(commandIn, engine, caption, app, scope, pendingAction, conversationId, active) }
    }
    // On denial nothing listens; the caption only explains that the microphone is needed.
    val micAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else caption.value = "اسمح باستخدام الميكروفون لتبدأ المكالمة"
    }
    // Runs once on entry: with the permission already held the call starts at once, otherwise the
    // system prompt's answer decides through micAsk.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) start() else micAsk.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Hands the engine and the active flag to CallScreenDispose, whose result is what runs when
    // the screen leaves composition.
    DisposableEffect(Unit) { CallScreenDispose(engine, active) }
    // A command that leaves the call (logout, devices, chat) marks it inactive.
    if (!active.value) LaunchedEffect(Unit) { onClose() }

    // Read once per composition and used both for the status label and to enable the tap on the
    // circle.
    val phase = engine.phase.value
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceEvenly,
        ) {
            Text(stringResource(R.string.call_screen_title), style = MaterialTheme.typography.titleLarge)
            Text(
                when (phase) {
                    VoiceEngine.Phase.LISTENING -> "أستمع إليك…"
                    VoiceEngine.Phase.THINKING -> "أفكّر…"
                    VoiceEngine.Phase.SPEAKING -> "أتكلّم…"
                    // Only this phase invites a tap, matching the circle's clickable, which is
                    // enabled only while IDLE.
                    VoiceEngine.Phase.IDLE -> "اضغط الدائرة لتتكلّم"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The circle grows with the microphone level; tapping it while idle listens again.
            Box(Modifier.size(200.dp), contentAlignment = Alignment.Center) {
                // The diameter is 120dp plus up to 60dp for the level, capped at 1: level 0 gives
                // 120dp, 0.5 gives 150dp, and 1 or more gives 180dp, inside the 200dp box.
                Box(
                    Modifier
                        .size(120.dp + 60.dp * engine.level.floatValue.coerceAtMost(1f))
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.35f), CircleShape)
                        .clickable(enabled = phase == VoiceEngine.Phase.IDLE) { engine.listen() },
                )
            }
            Text(caption.value, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
            // Ends the call directly through onClose without touching active.
            FilledIconButton(
                onClick = onClose,
                modifier = Modifier.size(64.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFFE0705B)),
            ) { Icon(Icons.Default.CallEnd, contentDescription = "إنهاء المكالمة", tint = Color.White) }
        }
    }
}

/**
 * One turn of the call for [text]: a voice command runs in the app, a yes/no answers a waiting
 * phone action, a recognised phone action waits for that answer, and anything else is asked of the
 * assistant (voice = true) through [AskCollector]. When all is spoken the engine listens again
 * while the call is active.
 */
internal fun askCallScreen(
    app: GalletroApp,
    engine: VoiceEngine,
    scope: CoroutineScope,
    pendingAction: MutableState<PhoneIntelligence.Action?>,
    caption: MutableState<String>,
    conversationId: MutableState<String?>,
    active: MutableState<Boolean>,
    text: String,
): Job = scope.launch {
    // Set before any work so the label shows thinking while the text is parsed, recognised or
    // sent.
    engine.phase.value = VoiceEngine.Phase.THINKING
    try {
        // Commands are checked first, so command text is never taken as an answer to a waiting
        // action.
        val cmd = Cmd.parse(text)
        val waiting = pendingAction.value
        // Recognition runs only with no command and no waiting action, so while an action waits,
        // whatever is said is its answer.
        val action = if (cmd == null && waiting == null) app.phone.recognize(text) else null
        when {
            cmd != null -> runCmd(cmd, app, engine, caption, active)
            waiting != null -> {
                // Cleared before answering so a waiting action is run or declined at most once;
                // any text without a case-insensitive YES substring declines it.
                pendingAction.value = null
                say(engine, caption, if (YES.any { text.contains(it, ignoreCase = true) }) app.phone.execute(waiting) else "تمام، لن أنفّذه.")
            }
            action != null -> {
                // With a permission missing, the action is not stored, so the next turn is not
                // read as its answer.
                val missing = app.phone.missing(action)
                if (missing != null) {
                    say(engine, caption, "أحتاج صلاحية «${missing.label}»، امنحها من صفحة الصلاحيات.")
                } else {
                    pendingAction.value = action
                    say(engine, caption, "أنفّذ «$text» على هاتفك؟ قل نعم أو لا.")
                }
            }
            else -> {
                // Reuses the call's conversation or creates one; if no id can be parsed, error
                // throws, and the catch below puts its message in the caption.
                val id = conversationId.value
                    ?: parseConversationId(app.client.createConversation())?.also { conversationId.value = it }
                    ?: error("تعذّر بدء المحادثة")
                val full = StringBuilder()
                // Ref holders let AskCollector update them across emissions: buffer keeps text not
                // yet spoken, and spoke is read below to decide the caption fallback.
                val buffer = Ref.ObjectRef<String>().apply { element = "" }
                val spoke = Ref.BooleanRef()
                app.client.streamMessage(id, text, voice = true)
                    .collect(AskCollector(full, buffer, spoke, engine, caption))
                // The tail left after the last stop is spoken once the reply has ended.
                if (!spoke.element) caption.value = full.toString().take(240)
                if (buffer.element.isNotBlank()) engine.enqueueSpeech(buffer.element.trim())
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so leaving the screen ends the turn instead of captioning an
        // error.
        if (e is CancellationException) throw e
        caption.value = e.message ?: "تعذّر الاتصال بالخادم"
    }
    // Runs after errors as well, and waits for the speech queue so the microphone does not reopen
    // while a reply is still being spoken.
    engine.awaitSpoken()
    // A command that ended the call leaves active false, so the engine does not listen again.
    if (active.value) engine.listen()
}

/**
 * Matched as case-insensitive substrings of the whole answer, so any of these words anywhere in it
 * counts as yes.
 */
private val YES = listOf("نعم", "أيوه", "ايوه", "أكيد", "تمام", "موافق", "yes")

/**
 * Keeps the caption and the spoken line identical.
 */
private fun say(engine: VoiceEngine, caption: MutableState<String>, line: String) {
    caption.value = line
    engine.enqueueSpeech(line)
}

/** Runs a voice command in the app; those that lead elsewhere end the call. */
private suspend fun runCmd(
    cmd: Cmd,
    app: GalletroApp,
    engine: VoiceEngine,
    caption: MutableState<String>,
    active: MutableState<Boolean>,
) {
    // LOGOUT and DEVICES or CHAT only clear active; closing the screen is left to the effect that
    // calls onClose. RECONNECT and STATUS keep the call going and speak the connection's url, or a
    // dash when it is null.
    when (cmd) {
        Cmd.LOGOUT -> {
            app.client.logout()
            active.value = false
        }
        Cmd.RECONNECT -> {
            app.onServerChanged()
            say(engine, caption, "أعدت الاتصال بـ ${app.connection.url ?: "—"}")
        }
        Cmd.STATUS -> app.connection.let { say(engine, caption, "حالة الاتصال: ${it.status.name} — ${it.url ?: "—"}") }
        Cmd.DEVICES, Cmd.CHAT -> active.value = false
    }
}
