package app.galletro.mobile.ui.chat

import android.content.Context

/** Hands a bubble's text to the system share sheet. */
class ShareAction(
    private val bubble: Bubble,
    private val context: Context,
) : () -> Unit {
    /**
     * Only the text is shared, never the bubble's attachments as files.
     */
    override fun invoke() { shareText(context, bubble.content) }
}
