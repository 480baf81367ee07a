package app.galletro.mobile.ui.chat

import androidx.compose.runtime.MutableState

/** Sets this bubble's text as the report target. */
class ReportAction(
    private val bubble: Bubble,
    private val reportTarget: MutableState<String?>,
) : () -> Unit {
    /**
     * Stores the content at click time; a null target means no report is pending.
     */
    override fun invoke() { reportTarget.value = bubble.content }
}
