/*
 * Renders one project row: its name, a short preview of its instructions with a fallback text when
 * they are blank, and two buttons. The composable holds no state of its own; the chat button hands
 * the project id to the caller's callback, and the delete button writes into state owned by the
 * caller.
 */
package app.galletro.mobile.ui.projects

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.core.model.ProjectRow

@Composable
internal fun ProjectRowContent(
    p: ProjectRow,
    onStartChat: (String) -> Unit,
    confirmDelete: MutableState<ProjectRow?>
) {
    Column(Modifier.padding(14.dp)) {
        Text(p.name, fontSize = 15.sp)
        Spacer(Modifier.height(4.dp))
        // Instructions collapsed to a single line and cut to 90 characters
        Text(
            (p.instructions.ifBlank { "بلا تعليمات بعد" }).lineSequence().joinToString(" ").take(90),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        Row {
            TextButton(onClick = { onStartChat(p.id) }) { Text("تخطيط أو محادثة") }
            // Only records the row here; any removal is left to whoever observes this state.
            TextButton(onClick = { confirmDelete.value = p }) { Text("حذف") }
        }
    }
}
