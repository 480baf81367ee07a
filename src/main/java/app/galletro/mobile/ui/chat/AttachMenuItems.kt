/*
 * Builds two entries for an attachment dropdown that the caller places in its menu column: one
 * opens the system photo picker limited to images, the other opens a picker for any file. Both
 * clicks follow the same order: the caller's shared menuOpen flag is set to false, then the
 * caller-owned launcher is started. Picked URIs return through those launchers' own result
 * callbacks, not here.
 */
package app.galletro.mobile.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The attachment dropdown's items: image (🖼) and file (📎). Each one closes the menu
 *  and then launches its picker. */
@Composable
fun ColumnScope.AttachMenuItems(
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri>,
    pickFile: ManagedActivityResultLauncher<String, Uri>,
    menuOpen: MutableState<Boolean>,
) {
    // remember keyed on the launcher keeps one click lambda across recompositions and rebuilds it
    // only when a different launcher instance is passed in.
    DropdownMenuItem(
        text = { Text("🖼 صورة (قريباً)") },
        onClick = remember(pickImage) {
            {
                // The menu is hidden first so it is already closed when the picker comes up.
                menuOpen.value = false
                // ImageOnly restricts the picker to images, so videos are not offered.
                pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        },
    )
    DropdownMenuItem(
        text = { Text("📎 ملف (قريباً)") },
        onClick = remember(pickFile) {
            {
                menuOpen.value = false
                // The launcher's String input is the wildcard MIME type, so no file type is
                // filtered out.
                pickFile.launch("*/*")
            }
        },
    )
}
