/*
 * Flips pinned on the matching row in a copied list and stores the re-sorted result.
 */
package app.galletro.mobile.ui.shell

import androidx.compose.runtime.MutableState
import app.galletro.mobile.core.model.ConversationRow

internal class TogglePinLocally(
    private val conversations: MutableState<List<ConversationRow>>,
    private val row: ConversationRow,
) : () -> Unit {
    override fun invoke() {
        val updated = conversations.value.map { if (it.id == row.id) it.copy(pinned = !it.pinned) else it }
        // Sorting runs after the flip so that a row whose pin changed can move to its sorted
        // position.
        conversations.value = sortConversations(updated)
    }
}
