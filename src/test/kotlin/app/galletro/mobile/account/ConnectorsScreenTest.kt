package app.galletro.mobile.account

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ConnectorsScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    // A standard test dispatcher resumes the screen's coroutines on the main thread after network
    // calls (the default unconfined one resumes them on the I/O thread, where Toast has no Looper).
    @OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun listsByCategoryAndTestsAConnection() {
        compose.openFromDrawer("الموصلات")
        // Waiting on a card name makes sure the list has loaded before the headings are counted.
        compose.await("Google Gemini")
        // Both model services sit under one heading, the audio one under its own.
        compose.onAllNodesWithText("الذكاء الاصطناعي").assertCountEquals(1)
        compose.onNodeWithText("OpenAI").assertExists()
        compose.onNodeWithText("الصوت").assertExists()

        // Only the connected OpenAI card offers the test.
        compose.onNodeWithText("تحقّق").performClick()
        // A toast is not in the compose tree. ShadowToast keeps the latest toast's text, which
        // stays null until one is shown.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("OpenAI: الاتصال يعمل ✓", ShadowToast.getTextOfLatestToast())
    }
}
