package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.call.CallScreen

/** Call route host. The pending [commandRequest] is handed to the call
 *  screen and then cleared once the route has entered composition. */
class CallRouteContent(
    private val commandRequest: MutableState<String?>,
    private val app: GalletroApp,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Reads the command before the effect clears it. The effect runs after the first
        // composition, so the screen still receives the command once. Recompositions after the
        // clear pass null.
        val cmd = commandRequest.value
        LaunchedEffect(Unit) { commandRequest.value = null }
        // Closing pops one entry and returns to whatever route opened the call.
        val close: () -> Unit = { nav.popBackStack() }
        CallScreen(
            app = app,
            onClose = close,
            commandIn = cmd,
        )
    }
}
