/*
 * Sends a message from the developer-channel screen and checks that it is shown as the user's own
 * and stored with direction to_dev. The taller screen qualifier keeps the lower drawer row
 * reachable for openFromDrawer.
 */
package app.galletro.mobile.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class DevChannelScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun sendAppendsTheStoredMessage() {
        compose.openFromDrawer("قناة المطورين")
        compose.await("رسالتك للمطوّرين")
        // onNode needs exactly one match, so this relies on the screen having a single text field.
        compose.onNode(hasSetTextAction()).performTextInput("متى يصل الوضع الليلي؟")
        compose.onNodeWithText("إرسال").performClick()
        // The stored message comes back and is appended as the user's own.
        compose.await("أنا")
        compose.onNodeWithText("متى يصل الوضع الليلي؟").assertExists()
        // The backend record is found by body, so any other stored messages do not affect the
        // check.
        assertEquals("to_dev", backend.backend.devMessages.first { it.body == "متى يصل الوضع الليلي؟" }.direction)
    }
}
