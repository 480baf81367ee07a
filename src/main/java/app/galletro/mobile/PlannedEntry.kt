package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.galletro.mobile.ui.soon.PlannedScreen

/**
 * Shares plannedFeature with its owner; the pair is read as feature key then title, and null means
 * nothing is set.
 */
class PlannedEntry(
    private val plannedFeature: MutableState<Pair<String, String>?>,
    private val app: GalletroApp,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Read during composition, so a change to plannedFeature recomposes this entry.
        val f = plannedFeature.value
        // With no feature set, the key is empty and the title falls back to the fixed text below.
        val key = f?.first ?: ""
        val title = f?.second ?: "\u0642\u0631\u064a\u0628\u064b\u0627"
        // Keyed on nav only; Unit drops popBackStack's Boolean result.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        PlannedScreen(app, key, title, onBack = onBack)
    }
}
