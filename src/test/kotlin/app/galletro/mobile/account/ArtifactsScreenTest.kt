/*
 * Walks one seeded artifact through open, rename, restore and delete, signed in through
 * BackendRule. Each step is checked against StubBackend's artifact list as well as the screen. The
 * waits poll backend state because the UI calls return on other threads.
 */
package app.galletro.mobile.account

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ArtifactsScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun openRenameRestoreVersionAndDelete() {
        compose.openFromDrawer("المخرجات")
        compose.await("خطة الإطلاق")
        compose.onNodeWithText("خطة الإطلاق").performClick()
        // Matched as a substring, since the version label carries more text than the number.
        compose.await("نسخة 1", substring = true)

        compose.onNodeWithText("إعادة تسمية").performClick()
        // Restricting to a text field inside a dialog keeps the match off any field on the screen
        // behind it.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("خطة النشر")
        compose.onNodeWithText("حفظ").performClick()
        // Waits on the backend's stored title, not the UI, so the rename has reached the server.
        compose.waitUntil(10_000) { backend.backend.artifacts.single().title == "خطة النشر" }

        // The first version's content is captured before restoring so it can be compared
        // afterwards.
        val first = backend.backend.artifacts.single().versions.first().content
        compose.onNodeWithText("استعادة").performScrollTo().performClick()
        // Restoring adds a new head holding the old content; nothing is erased.
        compose.waitUntil(10_000) { backend.backend.artifacts.single().versions.size == 3 }
        assertEquals(first, backend.backend.artifacts.single().current.content)

        compose.onNodeWithText("حذف").performClick()
        // The first tap brings up a second node with the same text. onLast taps that later one to
        // confirm.
        compose.onAllNodesWithText("حذف").onLast().performClick()
        compose.await("لا توجد ملفات محفوظة بعد")
        // The empty-state text and an empty backend list together show that the delete happened on
        // both sides.
        assertEquals(0, backend.backend.artifacts.size)
    }
}
