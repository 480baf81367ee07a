/*
 * Drives MainActivity through the Compose test rule against the in-process backend that
 * BackendRule starts. A phone command that can run is expected to run on the device, and one
 * missing a capability leads to the permissions screen; neither reaches the model. A granted
 * permission or an enabled accessibility service flips its row to granted. The settings card shows
 * battery, device name and a device id that stays the same for the install. The helpers wait on
 * visible Arabic texts, because the screens update asynchronously after each click.
 */
package app.galletro.mobile.phone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import app.galletro.mobile.phone.PhoneIntelligence.Capability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Phone actions from the chat, the permissions screen and the settings' device context, from MainActivity. */
@RunWith(AndroidJUnit4::class)
class PhoneScreensTest {
    /**
     * BackendRule runs first (order 0), so the server is up and the app is pointed at it before
     * the compose rule launches the activity.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = backend.app

    /**
     * Polls for up to ten seconds until exactly count nodes show the text. count = 0 waits for the
     * text to disappear, and substring also matches texts that merely contain it.
     */
    private fun await(text: String, count: Int = 1, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size == count }

    private fun sendInChat(text: String) {
        // Typing waits for the composer's placeholder, so it never goes into a screen that is
        // still loading.
        await("اكتب رسالتك…")
        compose.onNodeWithText("اكتب رسالتك…").performTextInput(text)
        compose.onNodeWithContentDescription("إرسال").performClick()
    }

    private fun openSettings() {
        await("الإعدادات")
        // Invokes the node's click action directly rather than injecting a touch at its position,
        // so the click doesn't depend on where the item is laid out.
        compose.onNodeWithText("الإعدادات").performSemanticsAction(SemanticsActions.OnClick)
        await("المظهر")
    }

    /**
     * Searches every message stored on the backend for the dialled number. If none contains it,
     * the command never went to the model as chat.
     */
    private fun noMessageReachedTheModel() =
        assertTrue(backend.backend.conversations.flatMap { it.messages }.none { "07701234567" in it.content })

    @Test
    fun grantedPhoneCommandStartsItsIntentWithoutTheModel() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // A call to a plain number with CALL_PHONE granted needs no other capability.
        sendInChat("اتصل بـ 07701234567")
        // The intent starts asynchronously after sending. peekNextStartedActivity only looks and
        // leaves the intent queued; nextStartedActivity then takes it.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:07701234567", call.dataString)
        // The chat is expected to show a local reply that names the number.
        await("أتصل بـ07701234567…", substring = true)
        noMessageReachedTheModel()
    }

    @Test
    fun ungrantedPhoneCommandAsksAndTheAskOpensThePermissionsScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        sendInChat("اتصل بـ 07701234567")
        // The reply is expected to quote the missing capability's label in «». Clicking that text
        // opens the permissions screen, which is recognised by its SCREEN_READER row.
        await("«${Capability.CALL.label}»", substring = true)
        compose.onNodeWithText("«${Capability.CALL.label}»", substring = true).performClick()
        await(Capability.SCREEN_READER.label)
        // Nothing was started, so no call intent left the app while the permission was missing.
        assertNull(shadowOf(app).nextStartedActivity)
        noMessageReachedTheModel()
        // Back in the chat, the request still waits in the composer, ready to send.
        compose.onNodeWithText("‹").performClick()
        await("اتصل بـ 07701234567")
    }

    @Test
    fun permissionsScreenListsCapabilitiesAndAGrantFlipsOne() {
        // Denies every capability that has a runtime permission. Capabilities whose permission is
        // null are dropped by mapNotNull, since there is nothing to deny.
        shadowOf(app).denyPermissions(*Capability.entries.mapNotNull { it.permission }.toTypedArray())
        openSettings()
        compose.onNodeWithText("راجع وامنح الصلاحيات").performSemanticsAction(SemanticsActions.OnClick)
        await(Capability.SCREEN_READER.label)
        Capability.entries.forEach { compose.onNodeWithText(it.label).assertExists() }
        // count = 0: no row shows as granted before the first grant.
        await("ممنوحة ✓", count = 0)

        // The first button asks for the call permission through the activity result API.
        compose.onAllNodesWithText("امنح").onFirst().performClick()
        // Robolectric records the activity's last permission request. The test grants the
        // permission and then replays the result to the activity, as the system would after its
        // dialog.
        val ask = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // onRequestPermissionsResult is deprecated, hence the suppression; ComponentActivity still
        // passes the result on to the activity result callback.
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        await("ممنوحة ✓")

        // The screen reader is turned on in the system's settings, in the short form the system
        // writes; the screen shows it once the user is back.
        compose.onNodeWithText("افتح الإعدادات").performScrollTo().performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The setting lists enabled services as package/class entries joined by ':'. The app's
        // entry uses the short class form ".phone.GalletroAccessibilityService", relative to the
        // package, and another service comes first, so the screen has to find its entry within the
        // list.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example.other/.Reader:app.galletro.mobile/.phone.GalletroAccessibilityService")
        // Stepping down to STARTED and back to RESUMED imitates the return from the system
        // settings. count = 2 then means both the call permission and the screen reader show as
        // granted.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        await("ممنوحة ✓", count = 2)
    }

    @Test
    fun settingsCardShowsDeviceContext() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            // A capacity of 73 while charging is expected to show as "73٪ — يشحن", with the Arabic
            // percent sign.
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 73)
            setIsCharging(true)
        }
        openSettings()
        await("73٪ — يشحن")
        // The device name is expected as Build.MANUFACTURER and Build.MODEL joined by a space, as
        // Robolectric reports them.
        await("${Build.MANUFACTURER} ${Build.MODEL}", substring = true)
        // The device id is kept for the install: a new PhoneIntelligence reads the same one.
        assertEquals(app.phone.deviceId, PhoneIntelligence(app).deviceId)
        // The id itself is shown on the settings card.
        await(app.phone.deviceId)
    }
}
