package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.settings.SettingsScreen

/**
 * Settings screen; back pops the stack and permissions pushes the permissions route on top, so
 * back from there returns here.
 */
private class SettingsDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // A default mask of 0 means every optional parameter is supplied explicitly; changed is 0
        // so no stability hints are passed.
        SettingsScreen(
            app = app,
            onBack = { nav.popBackStack() },
            onPermissions = { nav.navigate(Routes.PERMISSIONS) },
            composer = composer,
            changed = 0,
            default = 0,
        )
    }
}
