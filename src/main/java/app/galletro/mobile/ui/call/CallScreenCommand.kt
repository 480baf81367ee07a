/*
 * Runs one voice turn. After a 250 ms pause, a recognized command is shown as the caption and
 * passed with the shared call state to askCallScreen; otherwise the engine simply listens again.
 */
package app.galletro.mobile.ui.call

import androidx.compose.runtime.MutableState
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.phone.PhoneIntelligence
import app.galletro.mobile.voice.VoiceEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** One question/command turn, started after a short pause. */
internal suspend fun callScreenCommand(
    cmd: String?,
    engine: VoiceEngine,
    caption: MutableState<String>,
    app: GalletroApp,
    scope: CoroutineScope,
    pendingAction: MutableState<PhoneIntelligence.Action?>,
    conversationId: MutableState<String?>,
    active: MutableState<Boolean>,
) {
    delay(250)
    // Null, empty and whitespace-only commands all take the listen-again branch.
    if (!cmd.isNullOrBlank()) {
        caption.value = cmd
        askCallScreen(
            app, engine, scope, pendingAction, caption, conversationId, active, cmd,
        )
    } else {
        engine.listen() // didn't catch it — quietly listen again
    }
}
