package app.galletro.mobile.ui.settings

import androidx.compose.ui.graphics.Color
import app.galletro.mobile.ui.theme.ThemeConfig
import app.galletro.mobile.ui.theme.accentColor

/** Text sizes offered in settings; [scale] is the stored ThemeConfig.fontScale. */
enum class TextScale(val label: String, val scale: Float) {
    SMALL("صغير", 0.90f),
    NORMAL("عادي", 1.00f),
    LARGE("كبير", 1.15f),
}

/** Colour systems; [mode] is the stored ThemeConfig.mode. */
enum class Palette(val label: String, val mode: String) {
    DARK("داكن", ThemeConfig.MODE_DARK),
    LIGHT("فاتح", ThemeConfig.MODE_LIGHT),
    SYSTEM("تلقائي", ThemeConfig.MODE_SYSTEM),
}

/** Accent colours; [key] is the stored ThemeConfig.accent. */
enum class Accent(val label: String, val key: String) {
    AURORA("شفق", ThemeConfig.ACCENT_AURORA),
    VIOLET("بنفسجي", ThemeConfig.ACCENT_VIOLET),
    GOLD("ذهبي", ThemeConfig.ACCENT_GOLD),
    ROSE("وردي", ThemeConfig.ACCENT_ROSE);

    fun color(): Color = accentColor(key)
}
