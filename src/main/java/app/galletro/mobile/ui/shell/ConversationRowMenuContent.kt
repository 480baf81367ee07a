package app.galletro.mobile.ui.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.galletro.mobile.core.model.ConversationRow

// Content of a conversation row's dropdown menu: pin toggle, rename and delete.
// Every item closes the menu first; delete only asks for confirmation.
@Composable
private fun ColumnScope.ConversationRowMenuContent(
    row: ConversationRow,
    menuExpanded: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    onTogglePin: () -> Unit,
    onRename: () -> Unit,
) {
    // The label reads the current pinned, so the same item both pins and unpins.
    DropdownMenuItem(
        text = { Text(if (row.pinned) "Unpin" else "Pin") },
        onClick = {
            menuExpanded.value = false
            onTogglePin()
        },
    )
    // The menu is closed before onRename runs, so a rename dialog opened there does not sit under
    // a still-open dropdown.
    DropdownMenuItem(
        text = { Text("Rename") },
        onClick = {
            menuExpanded.value = false
            onRename()
        },
    )
    // Delete never deletes here; it only sets confirmDelete, so the actual removal must wait for
    // whatever dialog observes that flag.
    DropdownMenuItem(
        text = { Text("Delete", color = MaterialTheme.colorScheme.error) },
        onClick = {
            menuExpanded.value = false
            confirmDelete.value = true
        },
    )
}
