package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.studio.StudioScreen

/** Studio screen; back pops the navigation stack. */
class StudioDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) {
    /**
     * Invoked as the composable content for this route; the scope and entry go unused.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        StudioScreen(app = app, onBack = { nav.popBackStack() })
    }
}
