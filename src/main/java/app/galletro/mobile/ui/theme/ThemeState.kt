/*
 * Process-wide holder of the theme as Compose state: load reads it from private SharedPreferences,
 * and update replaces it and writes it back, so composables reading config recompose. Until load
 * runs, config holds ThemeConfig() defaults.
 */
package app.galletro.mobile.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the current [ThemeConfig] as Compose state, so the whole app re-themes live when it
 * changes. Persisted in SharedPreferences.
 */
object ThemeState {
    private const val PREFS = "galletro_theme"

    var config by mutableStateOf(ThemeConfig())
        /**
         * Only load and update assign it, keeping state and stored preferences in step.
         */
        private set

    fun load(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing keys fall back to ThemeConfig's own defaults.
        config = ThemeConfig(
            mode = p.getString("mode", ThemeConfig.MODE_DARK) ?: ThemeConfig.MODE_DARK,
            accent = p.getString("accent", ThemeConfig.ACCENT_AURORA) ?: ThemeConfig.ACCENT_AURORA,
            fontScale = p.getFloat("font_scale", 1.0f),
        )
    }

    fun update(context: Context, new: ThemeConfig) {
        // State is set first so the UI re-themes at once; apply() persists asynchronously.
        config = new
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("mode", new.mode)
            .putString("accent", new.accent)
            .putFloat("font_scale", new.fontScale)
            .apply()
    }
}
