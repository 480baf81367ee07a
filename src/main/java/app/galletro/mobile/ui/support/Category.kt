/*
 * Immutable value pairing a category code with its display label.
 */
package app.galletro.mobile.ui.support

internal data class Category(val code: String, val label: String)
