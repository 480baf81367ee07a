/*
 * Shows the device-context map as labelled rows, then a small spacer and a hint text. The class
 * implements the @Composable () -> Unit function type itself, so an instance can be passed where a
 * composable lambda is expected.
 */
package app.galletro.mobile.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SettingsDeviceContextContent(
    private val deviceContext: Map<String, String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Rows follow the map's own iteration order. An empty map renders no rows, but the spacer
        // and hint still appear.
        deviceContext.forEach { (key, value) ->
            val label =
                when (key) {
                    "device" -> "الجهاز"
                    "android" -> "النظام"
                    "battery" -> "البطارية"
                    "language" -> "اللغة"
                    "apps" -> "التطبيقات المثبتة"
                    else -> key
                }
            KeyValue(label, value)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "جرّب بالمحادثة: «افتح يوتيوب» · «اتصل بأحمد» · «شغّل الفلاش» · «وديني إلى الجادرية» · «نبّهني الساعة 7». تُنفَّذ على جهازك مباشرة، وVFM لا يصل النظام إلا عبر هذه الطبقة وبإذنك.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
