/*
 * Reading streaming.value during composition makes this recompose whenever the flag flips,
 * switching between the stop and send icons.
 */
package app.galletro.mobile.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shows a Stop (✕) icon while a reply is streaming and a Send icon otherwise. */
@Composable
fun SendOrStopIcon(streaming: MutableState<Boolean>) {
    if (streaming.value) {
        // Both icons are 18 dp, so the button keeps its size when it switches; each has a
        // contentDescription for accessibility services.
        Icon(Icons.Default.Close, contentDescription = "إيقاف", modifier = Modifier.size(18.dp))
    } else {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "إرسال", modifier = Modifier.size(18.dp))
    }
}
