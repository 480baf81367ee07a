/*
 * Flips a conversation's pinned flag through optimisticUpdate. TogglePinLocally changes and
 * re-sorts the local list, and UpdatePinnedAction sends the new value through the client; the
 * error state and a fallback message are passed alongside.
 */
package app.galletro.mobile.ui.shell

import androidx.compose.runtime.MutableState
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.ConversationRow

private class TogglePinAction(
    private val conversations: MutableState<List<ConversationRow>>,
    private val row: ConversationRow,
    private val app: GalletroApp,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Both parts read the same captured row, so the request sends the negation of the pinned
        // value from before the local flip.
        optimisticUpdate(
            conversations, error,
            optimistic = TogglePinLocally(conversations, row),
            request = UpdatePinnedAction(app, row)::invoke,
            fallbackMessage = "تعذّر تحديث التثبيت",
        )
    }
}
