/*
 * Drives MainActivity through sign-in and the settings screen against a StubBackend that
 * BackendRule starts. BackendRule is rule order 0, so the server, its URL and, when wanted, the
 * session exist before the compose rule at order 1 launches the activity. SignInTest starts signed
 * out and checks a rejected login and then a good one. SettingsTest starts signed in and covers
 * the appearance choice, the update message for a newer, equal or unreachable server, and removing
 * the device. waitForText polls the semantics tree because results arrive asynchronously.
 */
package app.galletro.mobile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.stub.StubBackend
import app.galletro.mobile.ui.theme.ThemeConfig
import app.galletro.mobile.ui.theme.ThemeState
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Start and sign-in, from MainActivity without a stored session. */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    /**
     * signedIn = false skips the login in BackendRule, so the activity opens on the login form.
     */
    @get:Rule(order = 0) val backend = BackendRule(signedIn = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensLoginThenWrongPasswordShowsServerMessageAndRightOneReachesHome() {
        compose.onNodeWithText("GALLETRO").assertExists()
        compose.onNodeWithText("الإيميل").performTextInput(StubBackend.EMAIL)
        compose.onNodeWithText("كلمة السر").performTextInput("wrong")
        // The typed text matches no node, which shows that the field renders the password masked.
        compose.onNodeWithText("wrong").assertDoesNotExist() // the password shows masked
        // The button is scrolled into view first, because it may sit below the visible part of the
        // form.
        compose.onNodeWithText("دخول").performScrollTo().performClick()
        // The rejection text is StubBackend.BAD_LOGIN. The session must still be absent
        // afterwards.
        compose.waitForText(StubBackend.BAD_LOGIN)
        assertFalse(backend.app.client.hasSession())

        // Replacement, not input, so the wrong password is overwritten rather than appended to.
        compose.onNodeWithText("كلمة السر").performTextReplacement(StubBackend.PASSWORD)
        compose.onNodeWithText("دخول").performScrollTo().performClick()
        // Text that only the home screen shows marks the end of sign-in.
        compose.waitForText("بحث في المحادثات")
        assertTrue(backend.app.client.hasSession())
    }
}

/** Start with a stored session, and the settings screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    /**
     * A StandardTestDispatcher is passed as the compose rule's effect context for every test in
     * this class.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Waits for the settings entry, triggers its OnClick semantics action directly instead of a
     * pointer tap, then waits for the appearance section.
     */
    private fun openSettings() {
        compose.waitForText("الإعدادات")
        compose.onNodeWithText("الإعدادات").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("المظهر")
    }

    @Test
    fun appearanceChoiceRethemesAndIsKept() {
        openSettings()
        compose.onNodeWithText("فاتح").performClick()
        assertEquals(ThemeConfig.MODE_LIGHT, ThemeState.config.mode)
        // Reloading ThemeState from the app and still reading MODE_LIGHT shows that the choice was
        // stored, not only held in memory.
        ThemeState.load(backend.app)
        assertEquals(ThemeConfig.MODE_LIGHT, ThemeState.config.mode)
    }

    @Test
    fun updateCheckOffersNewerVersionOnly() {
        // The server advertises version code 2 named 0.2.0. The expected text shows 0.1.0 as the
        // installed version.
        backend.backend.setMobileVersion(2, "0.2.0", "", byteArrayOf(1, 2, 3))
        openSettings()
        compose.waitForText("يتوفر تحديث: 0.1.0 ← 0.2.0")
    }

    @Test
    fun sameVersionIsNoUpdate() {
        // The same code and name as the installed version must produce the up-to-date message.
        backend.backend.setMobileVersion(1, "0.1.0", "", byteArrayOf(1))
        openSettings()
        compose.waitForText("هاتفك محدّث: 0.1.0 (لا يوجد تحديث جديد).")
    }

    @Test
    fun unreachableServerSaysTheCheckCouldNotBeMade() {
        // Waits for the signed-in home first. Stopping the backend then fails only the update
        // check, not startup.
        compose.waitForText("الإعدادات")
        backend.backend.stop()
        openSettings()
        compose.waitForText("الإصدار المثبّت: 0.1.0 — تعذر فحص التحديثات حاليًا.")
    }

    @Test
    fun removingThisDeviceReturnsToLogin() {
        // Removing the device must clear the client's session and fall back to the login button.
        openSettings()
        compose.onNodeWithText("حذف هذا الجهاز من GALLETRO").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("دخول")
        assertFalse(backend.app.client.hasSession())
    }
}

/** Waits until some node shows [text]. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
