/*
 * Holds a conversation's id, title, pinned flag and nullable update time.
 */
package app.galletro.mobile.core.model

data class ConversationRow(val id: String, val title: String, val pinned: Boolean, val updatedAt: String?)
