package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.studio.StudioConsoleScreen

/** Studio Console screen; back pops the navigation stack. */
private class StudioConsoleDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Invoked as the route's composable content; scope, entry and the incoming changed flags go
     * unused here.
     */
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // The changed mask is always 0, so the console screen checks its own arguments for changes
        // rather than trusting the caller.
        StudioConsoleScreen(app = app, onBack = { nav.popBackStack() }, composer, 0)
    }
}
