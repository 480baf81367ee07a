package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.connectors.ConnectorsScreen

/** Connectors screen; back pops the navigation stack. */
private class ConnectorsDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Invoked as the route's composable content; scope, entry and the incoming changed flags are
     * ignored.
     */
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // The changed mask is 0, so no stability hints reach the screen and it checks its own
        // arguments.
        ConnectorsScreen(app = app, onBack = { nav.popBackStack() }, composer, 0)
    }
}
