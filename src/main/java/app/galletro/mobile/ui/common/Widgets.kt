package app.galletro.mobile.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The top bar's back arrow of the account screens. */
@Composable
fun BackNavigationIcon(onBack: () -> Unit) {
    // A text glyph at 26sp serves as the arrow.
    IconButton(onClick = onBack) { Text("‹", fontSize = 26.sp) }
}

/** A failed load or action, in the error colour. */
@Composable
fun ErrorText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
}

/** The rounded surface card that rows of the account screens sit on. */
@Composable
fun RoundCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(14.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The container colour is set to surface explicitly, so every card matches whatever the
    // theme's surface is.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // The caller's modifier applies outside the card; contentPadding applies inside it, around
        // the rows.
        Column(Modifier.padding(contentPadding), content = content)
    }
}
