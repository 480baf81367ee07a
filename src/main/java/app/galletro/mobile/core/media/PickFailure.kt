package app.galletro.mobile.core.media

/**
 * Reasons a pick can fail; each maps to one rejection path in readPickedFile.
 */
enum class PickFailure {
    /** الملف يتجاوز الحد المسموح (25 MB). */
    TOO_LARGE,
    /** تعذّر قراءة المحتوى. */
    UNREADABLE,
}
