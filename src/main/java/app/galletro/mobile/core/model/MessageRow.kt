/*
 * Immutable value that pairs an id and a role string with its text content.
 */
package app.galletro.mobile.core.model

data class MessageRow(
    val id: String,
    val role: String,
    val content: String,
)
