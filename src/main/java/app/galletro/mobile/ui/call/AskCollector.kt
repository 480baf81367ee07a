/*
 * Collects streamed chat events into shared caller-owned state. Each delta is appended to the full
 * reply and to a pending buffer; complete sentences are split off the buffer and queued for
 * speech, and any unfinished tail stays buffered. The spoke flag makes the caption update happen
 * once, and lets the caller see afterwards whether anything was spoken.
 */
package app.galletro.mobile.ui.call

import androidx.compose.runtime.MutableState
import app.galletro.mobile.core.net.ChatEvent
import app.galletro.mobile.voice.VoiceEngine
import app.galletro.mobile.voice.extractSentences
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the streamed reply, captioning it and queueing each complete
 * sentence for speech as soon as it arrives.
 */
internal class AskCollector(
    private val full: StringBuilder,
    private val buffer: Ref.ObjectRef<String>,
    private val spoke: Ref.BooleanRef,
    private val engine: VoiceEngine,
    private val caption: MutableState<String>,
) : FlowCollector<ChatEvent> {
    override suspend fun emit(value: ChatEvent) {
        when (value) {
            is ChatEvent.Delta -> {
                full.append(value.text)
                buffer.element += value.text
                // The leftover text is kept so that a sentence split across several deltas is
                // joined with later text.
                val (sentences, rest) = extractSentences(buffer.element)
                buffer.element = rest
                for (s in sentences) {
                    if (s.isBlank()) continue
                    if (!spoke.element) { // caption once, with the first spoken sentence
                        // The caption is capped at 240 chars of everything received so far, which
                        // can run past the first sentence.
                        caption.value = full.toString().take(240)
                        spoke.element = true
                    }
                    engine.enqueueSpeech(s)
                }
            }
            is ChatEvent.Activity -> {
                // This is checked only before any speech, so the placeholder never overwrites a
                // real caption.
                if (!spoke.element) caption.value = "يدوّر لك…"
            }
            is ChatEvent.Failed -> {
                // A failure message joins the full reply but is neither spoken nor captioned here.
                full.append(value.message)
            }
            else -> Unit
        }
    }
}
