package app.galletro.mobile.core.model

data class FeatureState(
    val key: String, val nameAr: String, val nameEn: String,
    val state: String, val blocker: String?,
    val reasonAr: String, val reasonEn: String,
) {
    /**
     * Only the exact state strings "coming_soon" and "limited" set these flags, and any other
     * state leaves both false.
     */
    val comingSoon get() = state == "coming_soon"
    val limited get() = state == "limited"
    // Arabic reason, falling back to the English one when blank.
    val reason get() = reasonAr.ifBlank { reasonEn }
}
