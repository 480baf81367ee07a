/*
 * Opens billing from the drawer, checks the plan and balance shown, then files a top-up request
 * and follows it to the pending state. The button's enabled state is checked before and after both
 * fields are filled. The request StubBackend records is then compared field by field.
 */
package app.galletro.mobile.account

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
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
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BillingScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun overviewThenTopupRequestStaysPending() {
        // Waits until the drawer button, found by content description, exists before tapping it.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("القائمة").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("القائمة").performClick()
        // The drawer row is triggered through its OnClick semantics action rather than a pointer
        // tap.
        compose.onNodeWithText("الفوترة").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("المبتدئ").fetchSemanticsNodes().isNotEmpty() }
        // The plan name and the balance text confirm that the overview loaded.
        compose.onNodeWithText("5.00 USD").assertIsDisplayed()

        // The screen's scrollable container. performScrollToNode brings list items into
        // composition before they can be matched.
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("رقم الحوالة / المرجع"))
        // The field is found by its label text together with a text action, so the label node
        // itself is not matched.
        compose.onNode(hasSetTextAction() and hasText("رقم الحوالة / المرجع")).performTextInput("TX-77")
        // A reference alone is not enough: the amount is empty.
        compose.onNodeWithText("إرسال الطلب").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("المبلغ (مثال: 25)")).performTextInput("25")
        // Enabled only now that both reference and amount hold text.
        compose.onNodeWithText("إرسال الطلب").assertIsEnabled().performScrollTo().performClick()

        // Matched as a substring, since the confirmation carries more text.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("وصل الطلب", substring = true).fetchSemanticsNodes().isNotEmpty() }
        list.performScrollToNode(hasText("قيد المراجعة"))
        compose.onNodeWithText("قيد المراجعة").assertIsDisplayed()
        val t = backend.backend.topups.single()
        // The backend keeps the amount as the string typed, and a method of bank that the test
        // never chose.
        assertEquals(listOf("25", "bank", "TX-77", "pending"), listOf(t.amount, t.method, t.reference, t.status))
    }
}
