/*
 * Marks the support feature as coming soon in StubBackend before MainActivity starts, then opens
 * it from the drawer. The test expects the planned page, with its message and status labels, in
 * place of the normal support screen. The rule orders 0 to 2 make the backend exist first and the
 * feature change land before the activity's first load.
 */
package app.galletro.mobile.account

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// Tall enough that the drawer's lower rows are on screen.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1280dp")
class PlannedScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    // Set before the activity starts, so the shell's first feature load already sees it.
    @get:Rule(order = 1) val comingSoon = object : ExternalResource() {
        // The third argument is the message the page must show. The fourth is expected to surface
        // as the review-status label.
        override fun before() = backend.backend.setFeature("support", "coming_soon", "ننهي تجهيز فريق الدعم", "review")
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun comingSoonFeatureOpensThePlannedPage() {
        compose.openFromDrawer("الدعم")
        compose.await("ننهي تجهيز فريق الدعم")
        compose.onNodeWithText("الدعم").assertExists()
        compose.onNodeWithText("قريبًا").assertExists()
        compose.onNodeWithText("قيد المراجعة").assertExists()
        // The normal support screen's empty state must be absent, showing that the planned page
        // replaced it.
        compose.onNodeWithText("لا توجد تذاكر بعد").assertDoesNotExist()
    }
}
