/*
 * A closed set of events that one streamed chat reply yields, so a `when` over them can be
 * exhaustive.
 */
package app.galletro.mobile.core.net

/** One event of a chat reply. */
sealed interface ChatEvent {
    data class Delta(val text: String) : ChatEvent
    data class Activity(val kind: String, val tool: String?, val scene: Int? = null, val scenes: Int? = null) : ChatEvent
    data object Done : ChatEvent
    data class Failed(val message: String) : ChatEvent
}
