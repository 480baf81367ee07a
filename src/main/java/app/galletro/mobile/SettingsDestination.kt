/*
 * Renders the settings screen for its route; back pops one entry, while opening permissions pushes
 * that route above settings, so back from there returns here.
 */
package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.settings.SettingsScreen

class SettingsDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) {
    /**
     * Scope and entry are unused.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SettingsScreen(
            app = app,
            onBack = { nav.popBackStack() },
            onOpenPermissions = { nav.navigate(Routes.PERMISSIONS) },
        )
    }
}
