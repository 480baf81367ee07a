/*
 * Renders the billing destination: invoke builds back and usage callbacks from the shared nav
 * controller and passes them, with the app object, to BillingScreen.
 */
package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.galletro.mobile.ui.billing.BillingScreen

class BillingEntry(
    private val app: GalletroApp,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The trailing Unit makes the lambda return Unit instead of popBackStack's Boolean.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // Pushes the usage route on top, so backing out of usage lands here again.
        val onOpenUsage = remember(nav) { { nav.navigate(Routes.USAGE) } }
        BillingScreen(app, onBack, onOpenUsage)
    }
}
