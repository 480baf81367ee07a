/*
 * Immutable activity record whose ok field is nullable, so null is a third state besides true and
 * false.
 */
package app.galletro.mobile.core.model

data class StudioActivity(
    val id: String,
    val tool: String,
    val summary: String,
    val durationMs: Long,
    val ok: Boolean?,
)
