/*
 * Renders the support destination, passing SupportScreen the app object and a back callback tied
 * to the shared nav controller.
 */
package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.galletro.mobile.ui.support.SupportScreen

class SupportEntry(
    private val app: GalletroApp,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The lambda is rebuilt only when nav changes; Unit discards the Boolean that popBackStack
        // returns.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        SupportScreen(app, onBack)
    }
}
