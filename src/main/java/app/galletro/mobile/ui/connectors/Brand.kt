/*
 * Pairs a monogram text, which can be longer than one character, with a Compose colour.
 */
package app.galletro.mobile.ui.connectors

import androidx.compose.ui.graphics.Color

data class Brand(val letter: String, val color: Color)
