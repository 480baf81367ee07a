package app.galletro.mobile.ui.chat

/** A file staged in the composer. */
data class PendingAttachment(
    val id: String,
    val filename: String,
    val isImage: Boolean,
)
