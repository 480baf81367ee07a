package app.galletro.mobile.core.model

/** A connection to one integration. */
data class IntegrationConnection(val id: String, val integrationId: String, val status: String, val lastError: String?)
