/*
 * Removes a conversation from the shell: if it is the open chat, the selection is cleared and the
 * session counter is bumped. The local removal and the server delete are then handed to
 * optimisticUpdate, along with the list and error states and an Arabic fallback message.
 */
package app.galletro.mobile.ui.shell

import androidx.compose.runtime.MutableState
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.ConversationRow

private class RemoveConversationAction(
    private val row: ConversationRow,
    private val current: MutableState<String?>,
    private val session: MutableState<Int>,
    private val conversations: MutableState<List<ConversationRow>>,
    private val app: GalletroApp,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only removing the open chat resets the selection. Incrementing session (for example 3 to
        // 4) changes state even when current was already null.
        if (row.id == current.value) {
            current.value = null
            session.value = session.value + 1
        }
        // RemoveConversationLocally changes the list, and the delete request is passed as a
        // suspend function reference for optimisticUpdate to run.
        optimisticUpdate(
            conversations, error,
            optimistic = RemoveConversationLocally(conversations, row),
            request = DeleteConversationAction(app, row)::invoke,
            fallbackMessage = "تعذّر حذف المحادثة",
        )
    }
}
