/*
 * Renders the body of a permission prompt for a StudioPermission. It shows a header with the
 * queued count, the request title and optional path, the command and/or diff, a warning when both
 * are blank, and any error, followed by three full-width buttons. Each button reports its choice
 * through onDecide as an (approved, disableConfirms) pair. While busy is true, all three buttons
 * are disabled and a sending notice appears, so another decision can be sent only once the caller
 * sets busy back to false.
 */
package app.galletro.mobile.ui.studio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.galletro.mobile.core.model.StudioPermission

@Composable
internal fun PermissionDialogContent(
    request: StudioPermission,
    error: String?,
    busy: Boolean,
    onDecide: (approved: Boolean, disableConfirms: Boolean) -> Unit,
    queued: Int,
) {
    Column(modifier = Modifier.padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🔐 طلب إذن", fontSize = 16.sp, modifier = Modifier.weight(1f))
            // Shown only for a positive count, so zero or a negative value hides it; for example,
            // queued = 2 renders "+2" before the label.
            if (queued > 0) Text("+${queued} بالانتظار", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(10.dp))
        Text(request.title, fontSize = 15.sp, lineHeight = 25.sp)
        if (request.path.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(request.path, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace)
        }
        Spacer(Modifier.height(12.dp))
        if (request.command.isNotBlank()) CommandView(request.command)
        if (request.diff.isNotBlank()) {
            // This spacer separates the two blocks only when both are present, so a diff on its
            // own sits directly under the 12.dp gap above.
            if (request.command.isNotBlank()) Spacer(Modifier.height(10.dp))
            DiffView(request.diff)
        }
        // The error-colored warning appears only when neither a command nor a diff was sent,
        // flagging that the request carries nothing to inspect before approving.
        if (request.command.isBlank() && request.diff.isBlank()) {
            Text(
                "الحاسبة ما أرسلت تفاصيل هذا الطلب. لا تسمح بما لا تراه — راجعه على الحاسبة إن أشكل.",
                fontSize = 12.sp, lineHeight = 21.sp,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Null means no error; any non-null string, even an empty one, still adds the spacer and
        // the text.
        if (error != null) {
            Spacer(Modifier.height(10.dp))
            Text(error, fontSize = 12.sp, lineHeight = 20.sp, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))
        // Approves this request and leaves confirmations on, by calling onDecide(true, false).
        Button(
            onClick = { onDecide(true, false) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            shape = RoundedCornerShape(14.dp),
        ) { Text("سماح") }
        Spacer(Modifier.height(8.dp))
        // Approves and also passes disableConfirms = true; no button pairs a rejection with
        // disableConfirms.
        OutlinedButton(
            onClick = { onDecide(true, true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            shape = RoundedCornerShape(14.dp),
        ) { Text("سماح · إيقاف التأكيدات") }
        Spacer(Modifier.height(8.dp))
        // Rejects with disableConfirms false, and its content uses the theme's error color.
        OutlinedButton(
            onClick = { onDecide(false, false) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { Text("رفض") }
        // Driven by the same busy flag that disables all three buttons.
        if (busy) {
            Spacer(Modifier.height(10.dp))
            Text("يُرسل القرار…", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
