/*
 * Renders diff text as a scrollable block capped in height, colouring each line only by its first
 * characters. Nothing else is parsed, so any text can be shown and simply splits into lines.
 */
package app.galletro.mobile.ui.studio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A unified diff, one monospace line each: added lines in green, removed lines in the error color;
 * the "+++"/"---" file headers stay plain.
 */
@Composable
internal fun DiffView(diff: String) {
    // The 280 dp cap plus vertical scrolling keeps a long diff from pushing the rest of the screen
    // away; scroll state is remembered across recompositions.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 280.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
            .verticalScroll(rememberScrollState())
            .padding(10.dp),
    ) {
        diff.lines().forEach { line ->
            val color = when {
                // The "+++" check keeps a header such as "+++ b/file" plain, while "++x" still
                // counts as added; this colour is fixed rather than taken from the theme.
                line.startsWith("+") && !line.startsWith("+++") -> Color(0xFF2E7D32)
                // The same rule holds for removals: "--- a/file" stays plain, and "-x" or "--x" is
                // treated as removed.
                line.startsWith("-") && !line.startsWith("---") -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(line, color = color, fontFamily = FontFamily.Monospace, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}
