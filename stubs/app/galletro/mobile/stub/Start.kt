// Stand-in host for the start command: the app is hosted code, and Robolectric hosts it here.
// Brings up the stand-in backend (StubBackend) on 127.0.0.1, points the app's server-URL setting
// at it, starts MainActivity and prints the texts visible on the first screen. Not a test: the
// README's start command runs it by name.
package app.galletro.mobile.stub

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galletro.mobile.BackendRule
import app.galletro.mobile.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule(order = 0) val backend = BackendRule(signedIn = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
    }
}
