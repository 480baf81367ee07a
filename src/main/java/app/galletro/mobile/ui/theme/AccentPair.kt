package app.galletro.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/** An accent: the bright colour used on dark, and a darker one that stays legible on light. */
internal data class AccentPair(val main: Color, val dim: Color)
