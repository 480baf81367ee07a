/*
 * Immutable row for one API key, holding a masked key value and three nullable timestamps.
 */
package app.galletro.mobile.core.model

data class ApiKeyRow(
    val id: String,
    val name: String,
    val masked: String,
    val rateLimitRpm: Int,
    val lastUsedAt: String?,
    val revokedAt: String?,
    val createdAt: String?,
)
