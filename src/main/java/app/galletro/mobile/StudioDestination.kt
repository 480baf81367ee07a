package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.studio.StudioScreen

/** Studio screen; back pops the navigation stack. */
private class StudioDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Invoked as the composable content for this route; the scope, entry and incoming changed
     * flags go unused, and the screen is handed this composer directly.
     */
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // Passing 0 as the changed mask gives the screen no stability hints, so it compares its
        // own arguments on recomposition.
        StudioScreen(app = app, onBack = { nav.popBackStack() }, composer, 0)
    }
}
