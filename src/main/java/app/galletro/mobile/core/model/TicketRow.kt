/*
 * Holds one ticket's subject, category, status, optional creation time and messages.
 */
package app.galletro.mobile.core.model

data class TicketRow(
    val id: String,
    val subject: String,
    val category: String,
    val status: String,
    val createdAt: String?,
    val messages: List<TicketMessage>,
)
