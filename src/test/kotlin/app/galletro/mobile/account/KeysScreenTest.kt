/*
 * Revokes one of two API keys reached through the drawer, then checks the count of revoke buttons
 * and revoked labels on screen, and the revokedAt of each key StubBackend holds.
 */
package app.galletro.mobile.account

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class KeysScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun revokeOneKey() {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("القائمة").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("القائمة").performClick()
        compose.onNodeWithText("مفاتيح API").performSemanticsAction(SemanticsActions.OnClick)
        // Two revoke buttons mean both keys loaded as active.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("إبطال").fetchSemanticsNodes().size == 2 }

        // The first revoke button opens a confirmation, which the next line accepts.
        compose.onAllNodesWithText("إبطال").onFirst().performClick()
        compose.onNodeWithText("نعم، أبطله").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("مُبطَل").fetchSemanticsNodes().size == 1 }
        // One revoke button left means only the second key is still active.
        compose.onAllNodesWithText("إبطال").assertCountEquals(1)
        // This assumes the backend's key order matches the on-screen order: the first key is
        // revoked and the second is not.
        assertEquals(listOf(true, false), backend.backend.apiKeys.map { it.revokedAt != null })
    }
}
