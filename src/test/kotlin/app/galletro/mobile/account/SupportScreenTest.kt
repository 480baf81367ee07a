/*
 * Drives the support screen of the running app against the backend that BackendRule starts. The
 * test opens the screen from the drawer and files a ticket through the dialog. It checks what the
 * backend stored, then replies from the opened ticket. After each step it checks both the
 * backend's records and the message count shown in the list.
 */
package app.galletro.mobile.account

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// Tall enough that the drawer's lower rows are on screen.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1280dp")
class SupportScreenTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the backend is up before MainActivity
     * launches and stays up until the activity is gone.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Gives the i-th editable field inside an open dialog, in tree order. In the new-ticket
     * dialog, 0 is the subject and 1 is the body, as the assertions below confirm. In the reply
     * dialog, 0 is the reply text.
     */
    private fun dialogField(i: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

    @Test
    fun createTicketThenReply() {
        compose.openFromDrawer("الدعم")
        compose.await("لا توجد تذاكر بعد")
        compose.onNodeWithText("تذكرة جديدة", useUnmergedTree = true).performClick()
        dialogField(0).performTextInput("الفاتورة مكررة")
        dialogField(1).performTextInput("خُصم المبلغ مرتين")
        // The category row may sit below the visible part of the dialog, so it is scrolled into
        // view before the tap. This choice is stored as "billing".
        compose.onNodeWithText("فوترة").performScrollTo().performClick()
        compose.onNodeWithText("إرسال").performClick()
        // Sending runs off the test thread, so the test waits for the backend to record it.
        // single() then also fails if the tap made more than one ticket.
        compose.waitUntil(10_000) { backend.backend.tickets.isNotEmpty() }
        val t = backend.backend.tickets.single()
        assertEquals("الفاتورة مكررة", t.subject)
        assertEquals("billing", t.category)
        assertEquals("خُصم المبلغ مرتين", t.messages.single().body)

        // The ticket row shows its message count among other text, so the match is by substring.
        compose.await("1 رسالة", substring = true)
        compose.onNodeWithText("الفاتورة مكررة").performClick()
        dialogField(0).performTextInput("أي جديد؟")
        compose.onNodeWithText("رد").performClick()
        // The reply must be stored as the second message after the first body, in that order, as
        // the list comparison below checks.
        compose.waitUntil(10_000) { backend.backend.tickets.single().messages.size == 2 }
        compose.await("2 رسالة", substring = true)
        assertEquals(listOf("خُصم المبلغ مرتين", "أي جديد؟"), backend.backend.tickets.single().messages.map { it.body })
    }
}
