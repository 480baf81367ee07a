package app.galletro.mobile.ui.studio

/** A user-facing status line; [ok] tells success from failure. */
internal data class StatusNote(val text: String, val ok: Boolean)
