package app.galletro.mobile.ui.chat

/** A suggestion chip; [autoSend] chips are sent immediately when chosen. */
internal data class Suggestion(val text: String, val emoji: String, val autoSend: Boolean)
