/*
 * Replaces the list state with a new list that drops every row whose id equals the given row's id;
 * if none match, the contents are unchanged.
 */
package app.galletro.mobile.ui.shell

import androidx.compose.runtime.MutableState
import app.galletro.mobile.core.model.ConversationRow

internal class RemoveConversationLocally(
    private val conversations: MutableState<List<ConversationRow>>,
    private val row: ConversationRow,
) : () -> Unit {
    override fun invoke() {
        conversations.value = conversations.value.filter { it.id != row.id }
    }
}
