package app.galletro.mobile.ui.chat

import androidx.compose.runtime.MutableState

/** Puts a bubble's text back into the composer with its `📎` attachment lines removed. */
class StripAttachmentsAction(
    private val bubble: Bubble,
    private val draft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Example: "hi\n📎 a.png\n" becomes "hi"; trim drops blank edges left where attachment
        // lines stood.
        draft.value = bubble.content.lineSequence().filterNot(AttachmentLinePredicate).joinToString("\n").trim()
    }
}
