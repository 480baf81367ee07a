package app.galletro.mobile.core.model

/**
 * A permission request the user approves or declines.
 */
data class StudioPermission(
    val id: String,
    val title: String,
    val kind: String,
    val command: String,
    val diff: String,
    val path: String,
)
