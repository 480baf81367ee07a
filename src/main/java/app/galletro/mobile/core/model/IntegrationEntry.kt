package app.galletro.mobile.core.model

/** One entry of the integration catalog. */
data class IntegrationEntry(
    val id: String, val name: String, val category: String,
    val keysUrl: String, val hasTest: Boolean, val connectableNow: Boolean,
)
