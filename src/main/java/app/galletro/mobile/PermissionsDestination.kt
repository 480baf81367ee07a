package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.permissions.PermissionsScreen

/**
 * Permissions screen, reachable from chat and settings; back pops to whichever pushed it.
 */
private class PermissionsDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // No default mask is passed here, unlike chat and settings; changed is 0 so the screen
        // compares its own arguments.
        PermissionsScreen(
            app = app,
            onBack = { nav.popBackStack() },
            composer = composer,
            changed = 0,
        )
    }
}
