package app.galletro.mobile.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** The display name of the provider that this device reports to the server. */
fun androidProviderLabel(provider: String): String = when (provider) {
    "android" -> "أندرويد"
    else -> provider
}

/** "GALLETRO Android <installed version>". */
@Composable
fun appVersionLabel(): String {
    val context = LocalContext.current
    return remember {
        val name = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "—"
        "GALLETRO Android $name"
    }
}
