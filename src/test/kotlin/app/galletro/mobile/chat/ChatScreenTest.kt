/*
 * Drives the chat screen of the running app against the backend that BackendRule starts. Small
 * helpers type and send through the input, wait for finished replies by counting their copy
 * buttons, and attach a file by answering the activity's picker request through Robolectric. The
 * tests cover streaming, the stop guard, regenerating, attachments, copying, reporting and a lost
 * connection. A second class opens a conversation that is seeded before launch. The last class
 * checks the markdown block and span parsers directly.
 */
package app.galletro.mobile.chat

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import app.galletro.mobile.ui.chat.MdBlock
import app.galletro.mobile.ui.chat.MdSpan
import app.galletro.mobile.ui.chat.parseInline
import app.galletro.mobile.ui.chat.parseMarkdown
import app.galletro.mobile.waitForText
import java.io.ByteArrayInputStream
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The input's hint text. It is used both to wait for the input and to find it while it is empty.
 */
private const val HINT = "اكتب رسالتك…"
/**
 * The heading text of the backend's canned reply. In the raw reply it comes as "## " plus this
 * text.
 */
private const val HEADING = "رد الخادم البديل"
/**
 * The last bullet of the canned reply, so seeing it means the whole reply has streamed.
 */
private const val LAST_BULLET = "الطبقة: VFM Pro"

/** The chat on the home route, signed in, against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1280dp")
class ChatScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Shorthand for the backend held by the rule.
     */
    private val stub get() = backend.backend

    private fun type(text: String) {
        compose.waitForText(HINT)
        // The field is found through its shown hint, so type() expects an empty input.
        compose.onNode(hasSetTextAction() and hasText(HINT)).performTextInput(text)
    }

    private fun send(text: String) {
        type(text)
        compose.onNodeWithContentDescription("إرسال").performClick()
    }

    /** Waits until [n] replies are complete (their actions show). */
    private fun awaitReplies(n: Int = 1) = compose.waitUntil(10_000) {
        // Each finished reply shows one copy button, so their count equals the number of finished
        // replies.
        compose.onAllNodesWithContentDescription("نسخ").fetchSemanticsNodes().size == n
    }

    /**
     * The user-role messages of the only conversation. single() fails if more than one
     * conversation exists.
     */
    private fun userMessages() = stub.messagesOf(stub.conversations.single().id).filter { it.role == "user" }

    /** Picks a file through the attach menu's file picker and waits for its chip. */
    private fun attachFile() {
        val uri = Uri.parse("content://chat.test/notes")
        // Registers the URI with the bytes "hello", so the app can read the picked file through
        // its content resolver.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("hello".toByteArray()))
        compose.waitForText(HINT)
        compose.onNodeWithContentDescription("إرفاق").performClick()
        compose.onNodeWithText("ملف").performClick()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // Answers the picker intent the app launched with RESULT_OK and the URI, as a system file
        // picker would.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForText("📎 ملف")
    }

    @Test
    fun sendStreamsTheReplyAsMarkdown() {
        send("مرحبا")
        compose.waitForText(HEADING)
        compose.waitForText(LAST_BULLET)
        // The raw "## " prefix must not show, because the heading is rendered as markdown.
        compose.onNodeWithText("## $HEADING", substring = true).assertDoesNotExist()
        // The canned reply has two bullets, and each is drawn with one "• " marker.
        assertEquals(2, compose.onAllNodesWithText("• ").fetchSemanticsNodes().size)
    }

    @Test
    fun secondMessageContinuesTheConversationShownInTheDrawer() {
        send("عنوان المحادثة\nوالتفاصيل")
        awaitReplies()
        send("سؤال ثان")
        awaitReplies(2)
        assertEquals(listOf("عنوان المحادثة\nوالتفاصيل", "سؤال ثان"), userMessages().map { it.content })
        compose.onNodeWithContentDescription("القائمة").performClick()
        // The drawer lists the conversation under the first line of its first message.
        compose.waitForText("عنوان المحادثة")
    }

    @Test
    fun stopIsIgnoredFor400msAfterSendingThenCutsTheReply() {
        // A first exchange warms the path, so the two taps below land well within 400 ms.
        send("مرحبا")
        awaitReplies()
        // Slows the reply stream, so the second reply is still running when stop is tapped.
        stub.replyDelayMs = 300
        type((1..30).joinToString(" ") { "كلمة$it" })
        // The second tap comes within 400 ms of the send and does not stop the reply.
        compose.onNodeWithContentDescription("إرسال").performTouchInput { click(); click() }
        // Both replies carry the heading, so two headings mean the second reply has started.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(HEADING).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithContentDescription("إيقاف").assertExists()
        // Waits past the 400 ms guard, so the next tap counts as a stop.
        Thread.sleep(450)
        compose.onNodeWithContentDescription("إيقاف").performClick()
        compose.onNodeWithContentDescription("إرسال").assertExists()
        val id = stub.conversations.single().id
        compose.waitUntil(10_000) { stub.messagesOf(id).count { it.role == "assistant" } == 2 }
        // The cut reply is still stored, but without its last bullet. Only the first reply's
        // bullet remains on screen.
        assertFalse(stub.messagesOf(id).last().content.contains("VFM"))
        assertEquals(1, compose.onAllNodesWithText(LAST_BULLET).fetchSemanticsNodes().size)
    }

    @Test
    fun regenerateReplacesTheLastReply() {
        send("مرحبا")
        awaitReplies()
        compose.onNodeWithContentDescription("إعادة التوليد").performClick()
        // Regenerating sends the user's message again, so the backend holds two user messages. The
        // screen, however, keeps one reply.
        compose.waitUntil(10_000) { userMessages().size == 2 }
        awaitReplies()
        assertEquals(1, compose.onAllNodesWithText(HEADING).fetchSemanticsNodes().size)
    }

    @Test
    fun attachedFileShowsItsChipAndRemovingItDeletesTheUpload() {
        attachFile()
        // The upload reaches the backend as soon as the file is picked, before any message is
        // sent.
        assertEquals("hello", stub.attachments.single().bytes.decodeToString())
        compose.onNodeWithContentDescription("إزالة المرفق").performClick()
        compose.onNodeWithText("📎 ملف").assertDoesNotExist()
        // Removing the chip deletes the upload on the backend too, which happens asynchronously,
        // hence the wait.
        compose.waitUntil(10_000) { stub.attachments.isEmpty() }
    }

    @Test
    fun sentAttachmentGoesWithTheMessageAsAClipLine() {
        attachFile()
        send("خذ الملف")
        awaitReplies()
        val sent = userMessages().single()
        // The file goes as a clip line appended after a newline, and its upload id is sent
        // alongside.
        assertEquals("خذ الملف\n📎 ملف", sent.content)
        assertEquals(1, sent.attachmentIds.size)
    }

    @Test
    fun copyPutsTheReplyOnTheClipboard() {
        send("مرحبا")
        awaitReplies()
        compose.onNodeWithContentDescription("نسخ").performClick()
        compose.waitForText("نُسخ ✓")
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clipboard gets the raw markdown, with its "## " prefix, not the rendered text.
        assertTrue(clip.getItemAt(0).text.startsWith("## $HEADING"))
    }

    @Test
    fun reportSendsTheReplyWithTheNote() {
        send("مرحبا")
        awaitReplies()
        compose.onNodeWithContentDescription("إبلاغ").performClick()
        compose.onNodeWithText("ما المشكلة؟ (اختياري)").performTextInput("الرد ناقص")
        compose.onNodeWithText("إرسال البلاغ").performClick()
        compose.waitUntil(10_000) { stub.reports.isNotEmpty() }
        val report = stub.reports.single()
        // The report carries the user's request, the note typed in the dialog, the reply as
        // context and the conversation id.
        assertEquals("مرحبا", report["request"]!!.jsonPrimitive.content)
        assertEquals("الرد ناقص", report["note"]!!.jsonPrimitive.content)
        assertTrue(report["context"]!!.jsonPrimitive.content.contains(HEADING))
        assertEquals(stub.conversations.single().id, report["conversation_id"]!!.jsonPrimitive.content)
    }

    @Test
    fun networkFailureSaysSoAndKeepsTheText() {
        compose.waitForText(HINT)
        // The backend stops only after the input has loaded, so the screen is up but the send
        // fails.
        stub.stop()
        send("مرحبا")
        compose.waitForText("تعذّر الاتصال بالخادم، رسالتك في مربع الكتابة لإعادة المحاولة")
        // The unsent text stays in the input for another try.
        compose.onNode(hasSetTextAction() and hasText("مرحبا")).assertExists()
    }
}

/** A conversation opened from the drawer. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1280dp")
class OpenedChatTest {
    @get:Rule(order = 0) val backend = BackendRule()
    /**
     * Order 1 runs this seeding after the backend has started and before the activity launches, so
     * the app loads with the conversation already there.
     */
    @get:Rule(order = 1) val seed = object : ExternalResource() {
        override fun before() {
            backend.backend.seedConversation(
                "ملف الميزانية", messages = listOf("user" to "راجع هذا\n📎 budget.pdf", "assistant" to "## تمت المراجعة"),
            )
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun loadsItsMessagesAndEditPutsTheTextBackWithoutAttachmentLines() {
        compose.waitForText("ملف الميزانية")
        compose.onNodeWithContentDescription("القائمة").performClick()
        compose.onNodeWithText("ملف الميزانية").performClick()
        compose.waitForText("تمت المراجعة")
        compose.onNodeWithContentDescription("تعديل").performClick()
        // Edit puts back the user's text without the "📎 budget.pdf" attachment line.
        compose.onNode(hasSetTextAction() and hasText("راجع هذا")).assertExists()
    }
}

/** parseMarkdown and parseInline, the blocks and spans MarkdownView draws. */
class MarkdownRulesTest {
    @Test
    fun blocksOfEveryKind() {
        // The text covers two joined lines, mixed "-" and "*" bullets, a fenced block, a table, an
        // image, a video with an upper-case extension, and a "#" without a following space.
        val text = "# عنوان\nسطر أول\nسطر ثان\n\n- أ\n* ب\n```kotlin\nval x = 1\n```\n" +
            "| a | b |\n|---|---|\n| 1 | 2 |\n![صورة](/m/a.png)\n![مقطع](/m/b.MP4)\n#بلا_مسافة"
        // Consecutive lines form one paragraph, both bullet marks form one list, and the table's
        // separator row is dropped. The .MP4 extension is matched regardless of case. A "#" with
        // no space after it stays a paragraph.
        assertEquals(
            listOf(
                MdBlock.Heading(1, "عنوان"), MdBlock.Paragraph("سطر أول\nسطر ثان"), MdBlock.Bullets(listOf("أ", "ب")),
                MdBlock.Code("kotlin", "val x = 1"), MdBlock.Table(listOf("a", "b"), listOf(listOf("1", "2"))),
                MdBlock.Media("صورة", "/m/a.png", false), MdBlock.Media("مقطع", "/m/b.MP4", true),
                MdBlock.Paragraph("#بلا_مسافة"),
            ),
            parseMarkdown(text),
        )
    }

    @Test
    fun unclosedFenceRunsToTheEndAndDeepHeadingsKeepTheirLevel() {
        // The unclosed fence takes the rest of the text, blank line included, with an empty
        // language.
        assertEquals(listOf(MdBlock.Heading(3, "ج"), MdBlock.Code("", "a\n\nb")), parseMarkdown("### ج\n```\na\n\nb"))
    }

    @Test
    fun inlineSpans() {
        assertEquals(
            listOf(MdSpan("a "), MdSpan("b", code = true), MdSpan(" "), MdSpan("c", bold = true), MdSpan(" "), MdSpan("d", italic = true)),
            parseInline("a `b` **c** *d*"),
        )
        // Asterisks with spaces around them do not open italics, so the text stays one plain span.
        assertEquals(listOf(MdSpan("2 * 3 = 6")), parseInline("2 * 3 = 6"))
    }
}
