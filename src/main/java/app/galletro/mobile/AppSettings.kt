package app.galletro.mobile

import android.content.Context
import app.galletro.mobile.ui.settings.Accent
import app.galletro.mobile.ui.settings.Palette
import app.galletro.mobile.ui.settings.TextScale
import app.galletro.mobile.ui.theme.ThemeState

/**
 * App settings: the server URL, kept in SharedPreferences, and the appearance values, which are
 * read from and written to ThemeState so every choice re-themes the app and is kept.
 */
class AppSettings(private val context: Context) {
    private val prefs = context.getSharedPreferences("galletro_settings", Context.MODE_PRIVATE)

    val serverUrl: String get() = prefs.getString("server_url", null) ?: DEFAULT_SERVER_URL

    fun setServerUrl(url: String) = prefs.edit().putString("server_url", url).apply()

    val textScale: TextScale
        get() = TextScale.values().firstOrNull { it.scale == ThemeState.config.fontScale } ?: TextScale.NORMAL
    val palette: Palette
        get() = Palette.values().firstOrNull { it.mode == ThemeState.config.mode } ?: Palette.DARK
    val accent: Accent
        get() = Accent.values().firstOrNull { it.key == ThemeState.config.accent } ?: Accent.AURORA

    fun setTextScale(s: TextScale) = ThemeState.update(context, ThemeState.config.copy(fontScale = s.scale))
    fun setPalette(p: Palette) = ThemeState.update(context, ThemeState.config.copy(mode = p.mode))
    fun setAccent(a: Accent) = ThemeState.update(context, ThemeState.config.copy(accent = a.key))

    companion object {
        const val DEFAULT_SERVER_URL = "https://app.example"
    }
}
