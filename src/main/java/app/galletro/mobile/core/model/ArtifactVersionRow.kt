/*
 * Immutable row for one version: its number, size in bytes and an optional creation time.
 */
package app.galletro.mobile.core.model

data class ArtifactVersionRow(
    val version: Int,
    val sizeBytes: Int,
    val createdAt: String?,
)
