package app.galletro.mobile.voice

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** يحضّر النص للتحدّث: يحذف الكود والصور والماركداون، ويستبدل الكود بعبارة قصيرة. */
fun cleanForSpeech(text: String): String {
    var r = text
    // حذف بلوكات الكود بالكامل واستبدالها بعبارة قصيرة (لا تُقرأ الأكواد حرفياً).
    r = r.replace(Regex("```[\\s\\S]*?```"), " (يوجد كود في الرد المكتوب) ")
    // الصور بنمط ![alt](url) تُحذف، والروابط بنمط [text](url): نُبقي النص المرئي ونحذف الرابط.
    r = r.replace(Regex("!\\[[^\\]]*]\\([^)]*\\)"), " ")
    // Runs after the image pattern, so the leading "!" of images is already gone and only plain
    // links reach here.
    r = r.replace(Regex("\\[([^\\]]*)]\\([^)]*\\)"), "$1")
    // إزالة رموز الماركداون والتنسيق.
    r = r.replace(Regex("[*_`#>|]"), " ")
    // Collapses the gaps left by the replacements, so "**hi**" becomes "hi".
    r = r.replace(Regex("\\s+"), " ").trim()
    return r
}

/**
 * يقطع النص المتدفق إلى جمل كاملة (12 حرفاً على الأقل) عند أي علامة: النقطة الإنجليزية "."،
 * العربية "؟"، علامة التعجب "!"/"?"، علامة الحذف "…"، أو السطر الجديد "\n". يتجاهل النقطة
 * العشرية بين رقمين (3.14). يُرجع (الجمل المكتملة، الذيل المتبقي في المخزن).
 */
fun extractSentences(buffer: String): Pair<List<String>, String> {
    val out = ArrayList<String>()
    val tail = StringBuilder()
    var i = 0
    while (i < buffer.length) {
        val c = buffer[i]
        tail.append(c)
        val isStop = c == '.' || c == '؟' || c == '!' || c == '?' || c == '\n' || c == '…'
        // Short runs are never split, so "Hi. How are" stays in the tail until the stop after it
        // passes 12 characters.
        if (isStop && tail.length >= 12) {
            val next = buffer.getOrNull(i + 1)
            val prev = if (tail.length >= 2) tail[tail.length - 2] else ' '
            // At the end of the buffer next is null, so "3." stays in the tail until the next chunk
            // shows whether "14" follows.
            val isDecimalDot = (c == '.' && prev.isDigit() && (next == null || next.isDigit()))
            if (!isDecimalDot) {
                out.add(tail.toString().trim())
                tail.clear()
            }
        }
        i += 1
    }
    // The tail holds unfinished text; the caller should prepend it to the next chunk.
    return out to tail.toString()
}

/**
 * محرّك المكالمة: يستمع بالعربية عبر SpeechRecognizer ويسلّم كل نص نهائي إلى [onTranscript]، ويجلب
 * صوت كل جملة بـ [tts] ويشغّل الطابور بالترتيب عبر MediaPlayer، ويوقف الكلام حين يقاطعه المستخدم.
 */
class VoiceEngine(
    private val context: Context,
    private val scope: CoroutineScope,
    private val tts: suspend (String) -> ByteArray?,
) {
    enum class Phase { IDLE, LISTENING, THINKING, SPEAKING }

    val phase = mutableStateOf(Phase.IDLE)
    /** Microphone level, 0..1 (the barge-in meter may reach 1.5). */
    val level = mutableFloatStateOf(0f)
    /** Receives each final, non-blank transcript. */
    var onTranscript: (String) -> Unit = {}

    private var recognizer: SpeechRecognizer? = null
    private var player: MediaPlayer? = null
    // Audio is fetched as soon as a sentence is queued; playback awaits each one in order.
    private var queue = Channel<Deferred<ByteArray?>>(Channel.UNLIMITED)
    private val outstanding = MutableStateFlow(0)
    private var speaker: Job = startSpeaker()
    private val barge = BargeInDetector(context) { stopSpeech(); listen() }

    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            phase.value = Phase.IDLE
            // Nothing caught: quietly listen again.
            if (text.isBlank()) listen() else onTranscript(text)
        }
        override fun onError(error: Int) {
            phase.value = Phase.IDLE
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) listen()
        }
        override fun onRmsChanged(rmsdB: Float) { level.floatValue = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f) }
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /** Starts one Arabic recognition; does nothing while already listening. */
    fun listen() {
        if (phase.value == Phase.LISTENING) return
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        phase.value = Phase.LISTENING
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar"),
        )
    }

    /** Queues one sentence; its audio is fetched now and played after those before it. */
    fun enqueueSpeech(sentence: String) {
        // While the user has the floor (after a barge-in) the rest of the old reply is dropped.
        if (phase.value == Phase.LISTENING) return
        outstanding.value++
        queue.trySend(scope.async { tts(sentence) })
    }

    /** Suspends until every queued sentence has been played or dropped. */
    suspend fun awaitSpoken() {
        outstanding.first { it == 0 }
    }

    /** Stops the current sentence and drops the rest of the queue. */
    fun stopSpeech() {
        speaker.cancel()
        barge.stop()
        queue.close()
        queue = Channel(Channel.UNLIMITED)
        outstanding.value = 0
        phase.value = Phase.IDLE
        speaker = startSpeaker()
    }

    /** Frees the recognizer, the player and the barge-in microphone. */
    fun release() {
        onTranscript = {}
        speaker.cancel()
        queue.close()
        barge.stop()
        recognizer?.destroy()
        recognizer = null
    }

    private fun startSpeaker(): Job {
        val source = queue
        return scope.launch {
            for (audio in source) {
                play(audio.await())
                // The phase settles before the count wakes awaitSpoken, whose caller may listen at once.
                if (outstanding.value == 1) {
                    barge.stop()
                    level.floatValue = 0f
                    phase.value = Phase.IDLE
                }
                outstanding.value--
            }
        }
    }

    private suspend fun play(audio: ByteArray?) {
        if (audio == null) return
        val file = File.createTempFile("speech", ".wav", context.cacheDir)
        try {
            file.writeBytes(audio)
            suspendCancellableCoroutine { cont ->
                val mp = MediaPlayer()
                player = mp
                mp.setOnCompletionListener { if (cont.isActive) cont.resume(Unit) }
                mp.setOnErrorListener { _, _, _ -> if (cont.isActive) cont.resume(Unit); true }
                mp.setDataSource(file.path)
                mp.prepare()
                mp.start()
                phase.value = Phase.SPEAKING
                barge.start(allowBarge = true) { level.floatValue = it }
            }
        } catch (e: Exception) {
            // A sentence that cannot be played is skipped; cancellation still ends the speaker.
            if (e is CancellationException) throw e
        } finally {
            player?.release()
            player = null
            file.delete()
        }
    }
}
