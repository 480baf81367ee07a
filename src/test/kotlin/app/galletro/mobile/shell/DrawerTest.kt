/*
 * Exercises the home drawer of MainActivity over three conversations created on the backend before
 * the activity starts. Pin, rename and delete go through each row's overflow menu, and every step
 * is checked against the backend's store as well as on screen. A delete that fails on the server
 * is expected to put the row back with an error. Search trims the query, ignores case, and hides
 * recency groups left without rows. A project chosen on the projects screen is attached to the
 * next conversation created.
 */
package app.galletro.mobile.shell

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import app.galletro.mobile.core.model.parseProjectId
import app.galletro.mobile.waitForText
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The home shell's drawer, signed in, over conversations made on the stand-in backend first. A tall
 * screen leaves the conversation list room between the drawer's fixed rows.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1280dp")
class DrawerTest {
    @get:Rule(order = 0) val backend = BackendRule()
    /**
     * The seed runs as a rule between the backend (order 0) and the activity (order 2), so the
     * conversations exist before the drawer's first load.
     */
    @get:Rule(order = 1) val seed = object : ExternalResource() {
        override fun before() {
            val now = Instant.now()
            // The ages now, three days and thirty days put one conversation in each of the groups
            // اليوم, آخر ٧ أيام and أقدم, which the search test checks.
            travel = backend.backend.seedConversation("Travel plan", now)
            backend.backend.seedConversation("وصفة الكعك", now.minus(Duration.ofDays(3)))
            backend.backend.seedConversation("ملاحظات قديمة", now.minus(Duration.ofDays(30)))
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Initialised to an empty string when the test object is built; the seed rule's before()
     * overwrites it with the Travel plan id before the test body runs.
     */
    private var travel = ""

    /**
     * Null once the conversation is no longer in the store, which is how the delete checks wait.
     */
    private fun stored() = backend.backend.conversations.singleOrNull { it.id == travel }

    private fun openDrawer() {
        // Waits for the menu button (content description القائمة), opens the drawer, then waits
        // for a seeded title as a sign that the list has loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("القائمة").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("القائمة").performClick()
        compose.waitForText("Travel plan")
    }

    /** Opens the overflow menu of the row whose title contains [title]. */
    private fun menuOf(title: String) {
        // The overflow button is the clickable node next to the title text. The unmerged tree is
        // searched so the row's children can be matched one by one, and substring matching still
        // finds the row once pinning adds 📌 in front of the title.
        compose.onNode(hasClickAction() and hasAnySibling(hasText(title, substring = true)), useUnmergedTree = true)
            .performClick()
        compose.waitForIdle()
    }

    @Test
    fun pinRenameAndDeleteReachTheBackend() {
        openDrawer()
        menuOf("Travel plan")
        compose.onNodeWithText("تثبيت").performClick()
        // Waits until the backend stores the pin; the row is then expected under the مثبّتة header
        // with 📌 before its title.
        compose.waitUntil(10_000) { stored()?.pinned == true }
        compose.onNodeWithText("مثبّتة").assertExists()
        compose.onNodeWithText("📌 Travel plan").assertExists()

        menuOf("Travel plan")
        compose.onNodeWithText("إعادة التسمية").performClick()
        // The rename field is found by its editable semantics and current text, and its whole text
        // is replaced.
        compose.onNode(hasSetTextAction() and hasText("Travel plan")).performTextReplacement("Summer trip")
        compose.onNodeWithText("حفظ").performClick()
        compose.waitUntil(10_000) { stored()?.title == "Summer trip" }
        compose.onNodeWithText("📌 Summer trip").assertExists()

        menuOf("Summer trip")
        compose.onNodeWithText("حذف").performClick()
        compose.waitForIdle()
        // Delete is pressed twice: the first press opens a confirmation whose confirm button
        // carries the same text.
        compose.onNodeWithText("حذف").performClick()
        compose.waitUntil(10_000) { stored() == null }
        compose.onNodeWithText("Summer trip", substring = true).assertDoesNotExist()
    }

    @Test
    fun failedDeleteRestoresTheRowAndSaysSo() {
        openDrawer()
        // Deleting the conversation on the server behind the UI's back makes the drawer's own
        // delete get a not-found error, while the row is still listed.
        runBlocking { backend.app.client.deleteConversation(travel) }
        menuOf("Travel plan")
        compose.onNodeWithText("حذف").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("حذف").performClick()
        compose.waitForText("تعذّر حذف المحادثة")
        compose.onNodeWithText("Travel plan").assertExists()
    }

    @Test
    fun searchMatchesTitlesIgnoringCaseAndRowsAreGroupedByRecency() {
        openDrawer()
        for (label in listOf("اليوم", "آخر ٧ أيام", "أقدم")) compose.onNodeWithText(label).assertExists()
        // Leading and trailing spaces and upper case in the query are expected to be ignored, so "
        // TRAVEL " matches "Travel plan".
        compose.onNodeWithText("بحث في المحادثات").performTextInput(" TRAVEL ")
        compose.waitForIdle()
        compose.onNodeWithText("Travel plan").assertExists()
        compose.onNodeWithText("وصفة الكعك").assertDoesNotExist()
        // A recency group left with no matching rows loses its header too.
        compose.onNodeWithText("آخر ٧ أيام").assertDoesNotExist()

        // An empty result is expected to show لا توجد محادثات instead of an empty list.
        compose.onNode(hasSetTextAction() and hasText(" TRAVEL ")).performTextReplacement("لا شيء")
        compose.waitForText("لا توجد محادثات")
    }

    @Test
    fun projectPickedOnProjectsScreenTakesTheNextNewConversation() {
        // parseProjectId pulls the id out of createProject's result; a null there fails the test
        // at once through !!.
        val project = parseProjectId(runBlocking { backend.app.client.createProject("مشروع التجربة") })!!
        compose.waitForText("المشاريع")
        compose.onNodeWithText("المشاريع").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("مشروع التجربة")
        // Choosing تخطيط أو محادثة on the project leads to the chat composer.
        compose.onNodeWithText("تخطيط أو محادثة").performClick()
        compose.waitForText("اكتب رسالتك…")
        compose.onNodeWithText("اكتب رسالتك…").performTextInput("مرحبا")
        compose.onNodeWithContentDescription("إرسال").performClick()
        compose.waitUntil(10_000) { backend.backend.conversations.any { it.projectId == project } }
        // Three seeded conversations plus the new one make 4, and only the new one carries a
        // project.
        assertEquals(4, backend.backend.conversations.size)
        assertEquals(1, backend.backend.conversations.count { it.projectId != null })
    }
}
