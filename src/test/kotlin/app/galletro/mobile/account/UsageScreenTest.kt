/*
 * Checks that the usage screen's totals match the requests the backend recorded. Three media
 * requests are made directly through the app's client before the UI is touched. The test then
 * opens the screen from the drawer menu and compares the request count, the summed cost and the
 * per-model request counts against the backend's usage list.
 */
package app.galletro.mobile.account

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.math.BigDecimal

@RunWith(AndroidJUnit4::class)
class UsageScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun totalsMatchTheRequestsMade() {
        // Two TTS calls and one image call are expected to give three usage rows, split into a
        // two-request row and a one-request row below.
        runBlocking {
            backend.app.client.tts("مرحبا بك")
            backend.app.client.tts("أهلا")
            backend.app.client.generateImage("قطة")
        }
        // The menu button appears only once the home screen has loaded, so the test waits for it
        // before opening the drawer.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("القائمة").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("القائمة").performClick()
        // Invokes the item's click action directly instead of injecting a touch.
        compose.onNodeWithText("الاستخدام").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("حسب النموذج").fetchSemanticsNodes().isNotEmpty() }

        val used = backend.backend.usage
        compose.onNodeWithText("${used.size}").assertExists()
        // Costs are kept in micros and shown as a plain decimal without trailing zeros. For
        // example, 1_500_000 micros becomes 1.500000 at scale 6, then "1.5". 10_000_000 strips to
        // 1E+1, and toPlainString turns that back into "10".
        compose.onNodeWithText(BigDecimal.valueOf(used.sumOf { it.costMicros }, 6).stripTrailingZeros().toPlainString()).assertExists()
        // The per-model rows lie further down the scrolling list, so the list is scrolled until
        // the one-request row is reachable.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("1 طلب", substring = true))
        compose.onNodeWithText("2 طلب", substring = true).assertExists()
        compose.onNodeWithText("1 طلب", substring = true).assertExists()
    }
}
