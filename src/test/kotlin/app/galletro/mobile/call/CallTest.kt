/*
 * Tests the voice call at several levels. Spoken input is fed as recognizer results through
 * Robolectric's SpeechRecognizer shadow. The test checks the captions, the TTS fetches, the stored
 * conversation, the in-app commands, and that ending a call destroys the recognizer. Further
 * classes cover launching a call from an assist intent and the barge-in detector's reader thread
 * against a shadowed AudioRecord source. The plain text helpers that cut replies into speakable
 * sentences and strip markdown are tested as well.
 */
package app.galletro.mobile.call

import android.Manifest
import android.content.Intent
import android.media.AudioRecord
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import app.galletro.mobile.waitForText
import app.galletro.mobile.voice.BargeInDetector
import app.galletro.mobile.voice.cleanForSpeech
import app.galletro.mobile.voice.extractSentences
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Defined on ComposeTestRule so it serves both the activity rule and the empty rule used by
 * CallCommandTest. Captions hold more than the awaited text, hence the substring match and the
 * long wait.
 */
private fun ComposeTestRule.waitForPart(text: String) =
    waitUntil(30_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** The voice call opened from the chat, with speech fed through the shadowed recognizer. */
@RunWith(AndroidJUnit4::class)
class CallTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Grants microphone permission before each test, so the call has it when opened.
     */
    @Before
    fun grantMic() = shadowOf(backend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun openCall() {
        compose.onNodeWithContentDescription("مكالمة صوتية").performClick()
        // This caption shows once the call is listening, so say() can be used only after it
        // appears.
        compose.waitForPart("أستمع إليك")
    }

    /**
     * Builds a results bundle with one recognition candidate and fires onResults on the most
     * recently created recognizer, as if the user had spoken. It must run after the call has
     * created its recognizer.
     */
    private fun say(text: String) = compose.runOnIdle {
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    /**
     * Counts the TTS requests the backend served. Per the comment below, there is one per spoken
     * sentence.
     */
    private fun tts() = backend.backend.count("POST", "/media/tts")

    @Test
    fun transcriptIsAskedThenEachSentenceCaptionedAndSpokenAndTheConversationKept() {
        openCall()
        say("ما أخبار الطقس اليوم")
        compose.waitForPart("سمعتك تقول: ما أخبار الطقس اليوم.")
        // The voice reply holds two sentences, each fetched as speech; then the call listens again.
        compose.waitUntil(30_000) { tts() == 2 }
        compose.waitForPart("أستمع إليك")
        // Finds the conversation that stored the transcript as a message. single() fails if no
        // conversation, or more than one, holds it.
        val conv = backend.backend.conversations.single { c -> c.messages.any { it.content == "ما أخبار الطقس اليوم" } }

        say("وماذا عن الغد")
        // The second turn adds two more sentences of speech. The same conversation then holds four
        // messages: two transcripts and two replies.
        compose.waitUntil(30_000) { tts() == 4 }
        assertEquals(4, backend.backend.messagesOf(conv.id).size)
    }

    @Test
    fun prefixedCommandRunsInTheAppWithoutTheModel() {
        openCall()
        // The lower-case prefix here and the upper-case one in the logout test are both taken as
        // commands, so prefix matching ignores case.
        say("galletro status")
        compose.waitForPart("حالة الاتصال: CONNECTED")
        // No POST to any /conversations path means the command neither created a conversation nor
        // sent a message to the model.
        assertTrue(backend.backend.served.none { it.method == "POST" && it.path.startsWith("/conversations") })
    }

    @Test
    fun logoutCommandFromTheChatsCallLeavesForLogin() {
        openCall()
        say("GALLETRO logout")
        compose.waitForText("دخول")
        // The login screen shows, and the drawer's menu button is gone from the tree.
        assertTrue(compose.onAllNodesWithContentDescription("القائمة").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun endingTheCallReleasesTheEngine() {
        openCall()
        // The recognizer is captured before ending, so the assertion checks the instance this call
        // used.
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        compose.onNodeWithContentDescription("إنهاء المكالمة").performClick()
        // Waits until the end-call button is gone, meaning the call screen has closed.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("إنهاء المكالمة").fetchSemanticsNodes().isEmpty() }
        assertTrue(shadowOf(recognizer).isDestroyed)
    }
}

/** The assist entry with a "command" extra opens the call, which runs it as its first turn. */
@RunWith(AndroidJUnit4::class)
class CallCommandTest {
    @get:Rule(order = 0) val backend = BackendRule()
    /**
     * The test launches the activity itself with its own intent, so the compose rule attaches to
     * it instead of starting one.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun handedInCommandRunsAsTheFirstTurn() {
        shadowOf(backend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The command travels as a "command" extra on an ACTION_ASSIST intent.
        val intent = Intent(backend.app, MainActivity::class.java)
            .setAction(Intent.ACTION_ASSIST).putExtra("command", "لخّص لي أخبار اليوم")
        // use() closes the scenario when the block ends.
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForPart("سمعتك تقول: لخّص لي أخبار اليوم.")
            assertTrue(backend.backend.conversations.any { c -> c.messages.any { it.content == "لخّص لي أخبار اليوم" } })
        }
    }
}

/** The barge-in microphone, reading from Robolectric's recorder. */
@RunWith(AndroidJUnit4::class)
class BargeInTest {
    /**
     * Counts the reads made on the fake recorder source.
     */
    private val reads = AtomicInteger()
    /**
     * Holds the thread that made the last read, so the test can check that stop() let it finish.
     */
    private val reader = AtomicReference<Thread>()
    @Volatile private var failing = false

    @Before
    fun source() = ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                reads.incrementAndGet()
                reader.set(Thread.currentThread())
                return if (failing) AudioRecord.ERROR_DEAD_OBJECT else sizeInShorts
            }
        }
    }

    /**
     * Removes the source so later tests get the default recorder behaviour.
     */
    @After
    fun clear() = ShadowAudioRecord.clearSource()

    @Test
    fun stopWaitsForTheReaderAndAReadErrorEndsTheRun() {
        val detector = BargeInDetector(ApplicationProvider.getApplicationContext()) {}
        detector.start(allowBarge = true) {}
        // Polls up to 300 times 10 ms, about 3 s, until the reader has made its first read.
        repeat(300) { if (reads.get() == 0) Thread.sleep(10) }
        detector.stop()
        // stop() must return only after the reader thread has ended.
        assertFalse(reader.get().isAlive)

        failing = true
        reads.set(0)
        // With failing set, the first read returns an error. The run should end on it, so 300 ms
        // later exactly one read has been made.
        detector.start(allowBarge = true) {}
        Thread.sleep(300)
        assertEquals(1, reads.get())
        detector.stop()
    }
}

/** The speech text rules. */
class SpeechTextTest {
    @Test
    fun sentencesAreCutAtStopsOnlyPastTwelveCharsAndNotAtADecimalDot() {
        // extractSentences returns the complete sentences and the leftover text, and the leftover
        // keeps its leading space. "Hi." is only 3 characters, so no cut is made there. The cut
        // comes at "?" after 22 characters.
        assertEquals(listOf("Hi. How are you today?") to " Fine", extractSentences("Hi. How are you today? Fine"))
        // The dot in "3.14" has a digit after it, so no cut is made there.
        assertEquals(listOf("Pi is about 3.14 in math.") to " Next", extractSentences("Pi is about 3.14 in math. Next"))
        assertEquals(listOf("كيف حالك اليوم يا صديقي؟") to " بخير", extractSentences("كيف حالك اليوم يا صديقي؟ بخير"))
        // At the end of the buffer the next chunk may still hold decimals, so the dot waits there.
        assertEquals(emptyList<String>() to "The value is 3.", extractSentences("The value is 3."))
        // At 10 characters this is under the length needed for a cut, so it stays in the leftover.
        assertEquals(emptyList<String>() to "Short one.", extractSentences("Short one."))
    }

    @Test
    fun speechDropsMarkdownImagesAndCodeButKeepsLinkText() {
        // Heading marks and bold are removed, and the link keeps only its text. The image is
        // dropped entirely. The code block is replaced by a fixed note, and the lines are joined
        // with spaces.
        assertEquals(
            "عنوان مرحبا بك في الموقع (يوجد كود في الرد المكتوب)",
            cleanForSpeech("# عنوان\n**مرحبا** بك في [الموقع](https://x.y) ![صورة](a.png)\n```kotlin\nval x = 1\n```"),
        )
    }
}
