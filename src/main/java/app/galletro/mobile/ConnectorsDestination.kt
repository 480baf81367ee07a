package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.connectors.ConnectorsScreen

/** Connectors screen; back pops the navigation stack. */
class ConnectorsDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) {
    /**
     * Invoked as the route's composable content; scope and entry are ignored.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ConnectorsScreen(app = app, onBack = { nav.popBackStack() })
    }
}
