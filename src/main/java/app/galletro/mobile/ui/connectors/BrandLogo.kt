/*
 * Pairs a Long colour value with a path string; as a plain class, instances compare by identity.
 */
package app.galletro.mobile.ui.connectors

class BrandLogo(val argb: Long, val path: String)
