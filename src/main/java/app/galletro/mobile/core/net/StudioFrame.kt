package app.galletro.mobile.core.net

/** One frame of a studio session's live feed: the stream opened, or one `data:` payload. */
sealed interface StudioFrame {
    data object Open : StudioFrame
    data class Data(val payload: String) : StudioFrame
}

/** The outcome of an integration's connection test. */
class IntegrationTest(val ok: Boolean, val message: String)
