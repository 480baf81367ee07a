package app.galletro.mobile.ui.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import app.galletro.mobile.voice.VoiceEngine

/** Marks the call inactive and releases the voice engine when leaving the screen. */
internal class CallScreenDispose(
    private val engine: VoiceEngine,
    private val active: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The call is marked inactive before the engine is released.
        active.value = false
        engine.release()
    }
}
