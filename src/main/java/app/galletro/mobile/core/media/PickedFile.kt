package app.galletro.mobile.core.media

/** A file the user picked, fully read into memory. */
class PickedFile(
    val filename: String,
    val mimeType: String,
    val bytes: ByteArray,
)
