/*
 * Outcome of a file pick: the picked file, or the reason it was rejected.
 */
package app.galletro.mobile.core.media

sealed interface PickResult {
    data class Ok(val file: PickedFile) : PickResult
    data class Rejected(val reason: PickFailure) : PickResult
}
