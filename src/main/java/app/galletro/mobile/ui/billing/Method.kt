/*
 * Pairs a code string with a label string; equality compares both.
 */
package app.galletro.mobile.ui.billing

internal data class Method(val code: String, val label: String)
