package app.galletro.mobile.ui.call

import app.galletro.mobile.GalletroApp
import app.galletro.mobile.voice.cleanForSpeech

/** Fetch speech for one phrase (null when there is nothing to say). */
internal suspend fun callScreenTts(app: GalletroApp, text: String): ByteArray? {
    // Truncated to 600 chars after cleaning, so the blank check below sees what would actually be
    // spoken.
    val clean = cleanForSpeech(text).take(600)
    if (clean.isBlank()) return null
    return app.client.tts(clean)
}
