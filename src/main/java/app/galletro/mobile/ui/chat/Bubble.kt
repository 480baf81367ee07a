package app.galletro.mobile.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * One message row of the chat. [key] is unique on this screen (it keys the list and finds the
 * reply a stream writes into); [role] is "user" or "assistant"; [content] is the text the actions
 * copy, share, report and edit.
 */
data class Bubble(val key: Long, val role: String, val content: String)

/** Adds [text] to the end of the reply with [key], on a line of its own when the reply has text. */
fun SnapshotStateList<Bubble>.appendToReply(key: Long, text: String) {
    val index = indexOfLast { it.key == key }
    /**
     * When the reply is already gone, for example removed after a failure, the text is dropped.
     */
    if (index >= 0) {
        val old = this[index].content
        // Replaced with a copy so the list records a change. For example, "a" followed by "b"
        // gives "a\n\nb".
        this[index] = this[index].copy(content = if (old.isEmpty()) text else "$old\n\n$text")
    }
}
