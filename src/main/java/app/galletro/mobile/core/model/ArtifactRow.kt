/*
 * Immutable row describing one versioned artifact; content is an empty string when a caller omits
 * it.
 */
package app.galletro.mobile.core.model

data class ArtifactRow(
    val id: String,
    val title: String,
    val kind: String,
    val language: String,
    val version: Int,
    val sizeBytes: Int,
    val source: String,
    val preview: String,
    val content: String = "",
)
