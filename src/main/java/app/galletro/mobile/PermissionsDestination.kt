/*
 * Renders the permissions screen for its route, passing the app object through and wiring back to
 * pop one entry off the navigation stack.
 */
package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.permissions.PermissionsScreen

class PermissionsDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) {
    /**
     * Scope and entry are ignored here.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PermissionsScreen(
            app = app,
            onBack = { nav.popBackStack() },
        )
    }
}
