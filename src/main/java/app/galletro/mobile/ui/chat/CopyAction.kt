package app.galletro.mobile.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

/** Copies a bubble's text to the clipboard and records that it was copied. */
class CopyAction(
    private val bubble: Bubble,
    private val clipboard: ClipboardManager,
    private val copied: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The copied flag lets the UI show copy feedback; how it resets is handled by copyText.
     */
    override fun invoke() { copyText(clipboard, copied, bubble.content) }
}
