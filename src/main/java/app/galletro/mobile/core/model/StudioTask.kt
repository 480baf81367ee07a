/*
 * Holds one task's id, title and status, listed in Snapshot events.
 */
package app.galletro.mobile.core.model

data class StudioTask(
    val id: String,
    val title: String,
    val status: String,
)
