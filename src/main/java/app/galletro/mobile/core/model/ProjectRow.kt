/*
 * Immutable value holding a project's id, name and instructions, all as non-null strings.
 */
package app.galletro.mobile.core.model

data class ProjectRow(
    val id: String,
    val name: String,
    val instructions: String,
)
