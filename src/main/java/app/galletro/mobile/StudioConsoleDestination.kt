package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.studio.StudioConsoleScreen

/** Studio Console screen; back pops the navigation stack. */
class StudioConsoleDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) {
    /**
     * Invoked as the route's composable content; scope and entry go unused here.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        StudioConsoleScreen(app = app, onBack = { nav.popBackStack() })
    }
}
