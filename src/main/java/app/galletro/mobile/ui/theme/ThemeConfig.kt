/*
 * Immutable theme preferences: display mode, accent key and font-size multiplier, with the
 * recognised string keys and offered scales kept as constants.
 */
package app.galletro.mobile.ui.theme

data class ThemeConfig(
    val mode: String = MODE_DARK,
    val accent: String = ACCENT_AURORA,
    /** Font-size multiplier (0.9 / 1.0 / 1.15). */
    val fontScale: Float = 1.0f,
) {
    companion object {
        const val MODE_DARK = "dark"
        const val MODE_LIGHT = "light"
        const val MODE_SYSTEM = "system"

        const val ACCENT_AURORA = "aurora"
        const val ACCENT_VIOLET = "violet"
        const val ACCENT_GOLD = "gold"
        const val ACCENT_ROSE = "rose"

        /**
         * Offered fontScale choices, ascending; the constructor itself accepts any Float.
         */
        val FONT_SCALES = listOf(0.90f, 1.00f, 1.15f)
    }
}
