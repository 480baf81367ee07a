/*
 * Enters rename mode by storing the row as the one being renamed and seeding the edit text with
 * its current title.
 */
package app.galletro.mobile.ui.shell

import androidx.compose.runtime.MutableState
import app.galletro.mobile.core.model.ConversationRow

private class StartRenameAction(
    private val row: ConversationRow,
    private val renaming: MutableState<ConversationRow?>,
    private val renameText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = row
        renameText.value = row.title
    }
}
