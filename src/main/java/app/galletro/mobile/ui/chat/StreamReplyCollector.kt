/*
 * Feeds streamed chat events into Compose state: deltas extend the reply bubble, tool-call
 * activity sets the indicator label, and failures append a warning.
 */
package app.galletro.mobile.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.galletro.mobile.core.net.ChatEvent

import kotlinx.coroutines.flow.FlowCollector

// Applies streamed chat events to the reply bubble and the activity indicator state.
internal class StreamReplyCollector(
    private val bubbles: SnapshotStateList<Bubble>,
    private val replyKey: Long,
    private val activity: MutableState<String?>,
) : FlowCollector<ChatEvent> {
    override suspend fun emit(value: ChatEvent) {
        when (value) {
            is ChatEvent.Delta -> {
                // Searches from the end; with no bubble for replyKey the index is -1 and the text
                // is dropped.
                val index = bubbles.indexOfLast { it.key == replyKey }
                if (index >= 0) {
                    // Assigning a copy lets the snapshot list record the change.
                    bubbles[index] = bubbles[index].copy(content = bubbles[index].content + value.text)
                }
                activity.value = null
            }
            is ChatEvent.Activity ->
                activity.value = if (value.kind == "tool_call") toolLabel(value.tool, value.scene, value.scenes) else null
            is ChatEvent.Failed -> {
                bubbles.appendToReply(replyKey, "⚠️ ${value.message.take(200)}")
                activity.value = null
            }
            // Done leaves both states untouched.
            ChatEvent.Done -> Unit
        }
    }
}
