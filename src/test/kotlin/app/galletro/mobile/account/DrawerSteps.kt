package app.galletro.mobile.account

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

/** Waits (up to 10 s, the backend answers on its own threads) until [text] is on screen. */
internal fun AndroidComposeTestRule<*, *>.await(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Opens the home screen's drawer and taps the row labelled [label]. */
internal fun AndroidComposeTestRule<*, *>.openFromDrawer(label: String) {
    // The drawer button only appears once the home screen has composed after sign-in.
    waitUntil(10_000) { onAllNodesWithContentDescription("القائمة").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("القائمة").performClick()
    // This lets the drawer finish opening, so its row is in the tree before the tap.
    waitForIdle()
    onNodeWithText(label).performClick()
}
