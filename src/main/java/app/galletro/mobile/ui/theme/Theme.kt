package app.galletro.mobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Two palettes ship (dark + light), and the whole app re-themes from [ThemeState].
 */

// Dark palette.
internal val Night = Color(0xFF262624)
internal val Surface1 = Color(0xFF30302E)
internal val Surface2 = Color(0xFF3A3A37)

// Default accent. Individual accents ship in [ACCENTS].
internal val Aurora = Color(0xFFD97757)
internal val AuroraDim = Color(0xFFC15F3C)
internal val Ink = Color(0xFFF5F4EE)
internal val InkMuted = Color(0xFFA8A69F)
internal val Danger = Color(0xFFE0705B)

private val ACCENTS = mapOf(
    ThemeConfig.ACCENT_AURORA to AccentPair(Aurora, AuroraDim),
    ThemeConfig.ACCENT_VIOLET to AccentPair(Color(0xFF9F8CFF), Color(0xFF5B4FA8)),
    ThemeConfig.ACCENT_GOLD to AccentPair(Color(0xFFF2C063), Color(0xFFA07E33)),
    ThemeConfig.ACCENT_ROSE to AccentPair(Color(0xFFFF8FA3), Color(0xFFA85566)),
)

/** The main colour for an accent key (aurora for anything unrecognised). */
fun accentColor(key: String): Color = (ACCENTS[key] ?: ACCENTS.getValue(ThemeConfig.ACCENT_AURORA)).main

private fun galletroDark(a: AccentPair) = darkColorScheme(
    primary = a.main,
    onPrimary = Night,
    secondary = a.dim,
    background = Night,
    onBackground = Ink,
    surface = Surface1,
    onSurface = Ink,
    surfaceVariant = Surface2,
    onSurfaceVariant = InkMuted,
    error = Danger,
    outline = Color(0xFF45443F),
)

/**
 * Light swaps the accent roles: the darker tone becomes primary so it stays legible on a pale
 * background.
 */
private fun galletroLight(a: AccentPair) = lightColorScheme(
    primary = a.dim,
    onPrimary = Color(0xFFFFFFFF),
    secondary = a.main,
    background = Color(0xFFFAF9F5),
    onBackground = Color(0xFF2A2A28),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF2A2A28),
    surfaceVariant = Color(0xFFEFEDE6),
    onSurfaceVariant = Color(0xFF6F6E68),
    error = Color(0xFFB4553F),
    outline = Color(0xFFE0DCD1),
)

@Composable
fun GalletroTheme(content: @Composable () -> Unit) {
    val cfg = ThemeState.config
    // Any mode other than light or system, including an unrecognised stored value, renders dark.
    val dark = when (cfg.mode) {
        ThemeConfig.MODE_LIGHT -> false
        ThemeConfig.MODE_SYSTEM -> isSystemInDarkTheme()
        else -> true
    }
    // An unknown or stale accent key falls back to aurora instead of failing.
    val accent = ACCENTS[cfg.accent] ?: ACCENTS.getValue(ThemeConfig.ACCENT_AURORA)
    val scheme = if (dark) galletroDark(accent) else galletroLight(accent)

    // Mirror the font-size preference. `sp` units scale with the ambient Density's fontScale, so
    // overriding it resizes every text in the app without touching any screen.
    val base = LocalDensity.current
    // The preference multiplies the system font scale instead of replacing it, so 1.15 on a system
    // scale of 1.3 gives about 1.5.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density, base.fontScale * cfg.fontScale),
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
