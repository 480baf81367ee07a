/*
 * Creates a project with instructions, starts a chat from it on the home screen, then deletes the
 * project. Each step is checked against StubBackend's projects and conversations. openProjects is
 * reused, because after the chat the app is back on home and the drawer must be opened again.
 */
package app.galletro.mobile.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProjectsScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for the drawer button, opens the drawer and triggers the projects row through its
     * OnClick semantics action.
     */
    private fun openProjects() {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("القائمة").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("القائمة").performClick()
        compose.onNodeWithText("المشاريع").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun createStartChatInItThenDelete() {
        openProjects()
        // The label is looked up in the unmerged tree, where it is its own node rather than merged
        // into the button.
        compose.onNodeWithText("مشروع جديد", useUnmergedTree = true).performClick()
        compose.onNode(hasSetTextAction() and hasText("اسم المشروع")).performTextInput("كتاب الطبخ")
        compose.onNode(hasSetTextAction() and hasText("تعليمات المشروع")).performTextInput("أجب بإيجاز")
        compose.onNodeWithText("إنشاء").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("كتاب الطبخ").fetchSemanticsNodes().isNotEmpty() }
        val project = backend.backend.projects.single()
        // The instructions typed in the form are what the backend stored for the single project.
        assertEquals("أجب بإيجاز", project.instructions)

        // The picked project goes home with the user; the next new chat is created inside it.
        compose.onNodeWithText("تخطيط أو محادثة").performClick()
        // The message goes into the home composer, whose field is found by its placeholder label.
        compose.onNode(hasSetTextAction() and hasText("اكتب رسالتك…")).performTextInput("خطة عشاء")
        compose.onNodeWithContentDescription("إرسال").performClick()
        // Waits until the backend holds a conversation tied to the new project's id.
        compose.waitUntil(10_000) { backend.backend.conversations.any { it.projectId == project.id } }

        openProjects()
        compose.onNodeWithText("حذف").performClick()
        // Confirms the delete in the dialog that the previous tap opened.
        compose.onNodeWithText("نعم، احذف").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("لا توجد مشاريع بعد").fetchSemanticsNodes().isNotEmpty() }
        // The backend's project list must be empty, not just the screen.
        assertEquals(emptyList<Any>(), backend.backend.projects)
    }
}
