/*
 * Shows the server address the app client is using, as a labelled value, with a smaller muted note
 * underneath in the surface-variant colour.
 */
package app.galletro.mobile.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.galletro.mobile.GalletroApp

@Composable
private fun ServerAddressInfo(app: GalletroApp) {
    KeyValue("العنوان", app.client.baseUrl)
    Text(
        "يتغيّر من شاشة الدخول بعد تسجيل الخروج.",
        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
