package app.galletro.mobile.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import kotlin.math.sqrt

/**
 * مراقب متواصل: يفتح الميكروفون طوال مدة الكلام مع AEC، ويحسب الطاقة.
 * عند ارتفاع استمر 5 إطارات متتالية ⇒ يستدعي onBargeIn. بدون AEC لا يُفعّل.
 */
internal class BargeInDetector(
    private val context: Context,
    private val onBargeIn: () -> Unit,
) {
    private var record: AudioRecord? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    @Volatile private var running = false
    private var thread: Thread? = null

    fun start(allowBarge: Boolean, onRms: (Float) -> Unit) {
        if (running) return
        // A run that ended on its own (a barge-in or a failure) may still be releasing; it finishes
        // before the new run opens a recorder in the same fields.
        thread?.join()
        running = true
        thread = Thread { loop(allowBarge, onRms) }.also { it.isDaemon = true; it.start() }
    }

    /**
     * Runs on the background thread; every failure path clears running so a later start() can open
     * the microphone again.
     */
    private fun loop(allowBarge: Boolean, onRms: (Float) -> Unit) {
        val rate = 16000
        val minBuf = try { AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) } catch (_: Throwable) { -1 }
        if (minBuf <= 0) { running = false; return }
        // The buffer is twice the minimum size so reads keep up without overruns.
        val rec = try { AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 2) } catch (_: Throwable) { null } ?: run { running = false; return }
        record = rec
        if (rec.state != AudioRecord.STATE_INITIALIZED) { running = false; safeRelease(); return }
        var aecOn = false
        try {
            if (AcousticEchoCanceler.isAvailable()) { aec = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = true }; aecOn = aec?.enabled == true }
            if (NoiseSuppressor.isAvailable()) { ns = NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = true } }
        } catch (_: Throwable) {}
        // Without an active echo canceller the device's own speech would reach the microphone and
        // trigger an interruption.
        val bargeAllowed = aecOn && allowBarge   // بدون AEC لا يُسمح بالمقاطعة الصوتية
        val buf = ShortArray(minBuf)
        var consec = 0
        try { rec.startRecording() } catch (_: Throwable) { running = false; safeRelease(); return }
        var warmup = 4 // إهمال أول إطارات
        while (running) {
            val n = try { rec.read(buf, 0, buf.size) } catch (_: Throwable) { 0 }
            // A read error (e.g. a recorder that has died) ends the run instead of spinning on it.
            if (n < 0) { running = false; break }
            if (n <= 0) continue
            var sum = 0.0
            for (i in 0 until n) sum += buf[i] * buf[i].toDouble()
            // The result is normalized to full 16-bit scale, so 0.16 is about 16% of the maximum
            // amplitude.
            val rms = sqrt(sum / n) / 32768.0
            // The meter value is boosted by 1.5, so it can reach 1.5 while the threshold test uses
            // the raw rms.
            onRms((rms.toFloat().coerceIn(0f, 1f)) * 1.5f)
            // The first 4 frames still feed the meter but are never counted toward an
            // interruption.
            if (warmup > 0) { warmup--; continue }
            if (!bargeAllowed) continue
            // عتبة الطاقة للمقاطعة: ~0.16 RMS.
            if (rms > 0.16) {
                consec++
                if (consec >= 5) {
                    // Clearing running first lets the callback start a new detector, since start()
                    // returns early while running is true.
                    running = false
                    // The callback is posted to the main looper, so it never runs on the recording
                    // thread.
                    Handler(context.mainLooper).post { onBargeIn() }
                    break
                }
            } else {
                consec = 0
            }
        }
        safeRelease()
    }

    fun stop() {
        running = false
        // The loop leaves after its current read and releases its own recorder, so a start() right
        // after never shares the fields with the old thread.
        thread?.join()
        thread = null
        // By now the loop has released everything; each release is wrapped so a second call is
        // harmless.
        safeRelease()
    }

    private fun safeRelease() {
        try { aec?.release() } catch (_: Throwable) {}; aec = null
        try { ns?.release() } catch (_: Throwable) {}; ns = null
        try { record?.stop(); record?.release() } catch (_: Throwable) {}; record = null
    }
}
