/*
 * Renders one shell command as a prompt-style line: the text gets a "$ " prefix and sits in a
 * full-width rounded block on the theme's surface variant, in a monospace font.
 */
package app.galletro.mobile.ui.studio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A shell command the agent asks to run, as a monospace block. */
@Composable
internal fun CommandView(command: String) {
    // Background comes before padding in the chain, so the 10 dp inset falls inside the rounded
    // fill.
    Text(
        "$ $command",
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
            .padding(10.dp),
        fontFamily = FontFamily.Monospace,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}
