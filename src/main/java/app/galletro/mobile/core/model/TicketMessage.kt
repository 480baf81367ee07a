/*
 * Holds one message's id, body, author and a nullable creation time.
 */
package app.galletro.mobile.core.model

data class TicketMessage(
    val id: String,
    val body: String,
    val author: String,
    val createdAt: String?,
)
