package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Each route of GalletroNav joined to the class that draws it.

/** The back stack entry that NavHost provides to the route being composed. */
@Composable
private fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

@Composable
fun AnimatedContentScope.homeRoute(
    app: GalletroApp,
    nav: NavHostController,
    pendingProject: MutableState<String?>,
    plannedFeature: MutableState<Pair<String, String>?>,
) {
    val content = remember(nav) { ChatRouteContent(app, nav, pendingProject, plannedFeature) }
    with(content) { invoke(currentEntry()) }
}

@Composable
fun AnimatedContentScope.callRoute(commandRequest: MutableState<String?>, app: GalletroApp, nav: NavHostController) {
    val content = remember(nav) { CallRouteContent(commandRequest, app, nav) }
    with(content) { invoke(currentEntry()) }
}

@Composable
fun AnimatedContentScope.chatRoute(app: GalletroApp, nav: NavHostController) =
    remember(nav) { ChatDestination(app, nav) }(this, currentEntry())

@Composable
fun AnimatedContentScope.settingsRoute(app: GalletroApp, nav: NavHostController) =
    remember(nav) { SettingsDestination(app, nav) }(this, currentEntry())

@Composable
fun AnimatedContentScope.permissionsRoute(app: GalletroApp, nav: NavHostController) =
    remember(nav) { PermissionsDestination(app, nav) }(this, currentEntry())

@Composable
fun AnimatedContentScope.connectorsRoute(app: GalletroApp, nav: NavHostController) =
    remember(nav) { ConnectorsDestination(app, nav) }(this, currentEntry())

@Composable
fun AnimatedContentScope.studioRoute(app: GalletroApp, nav: NavHostController) =
    remember(nav) { StudioDestination(app, nav) }(this, currentEntry())

@Composable
fun AnimatedContentScope.studioConsoleRoute(app: GalletroApp, nav: NavHostController) =
    remember(nav) { StudioConsoleDestination(app, nav) }(this, currentEntry())

@Composable
fun AnimatedContentScope.billingRoute(app: GalletroApp, nav: NavHostController) =
    remember(nav) { BillingEntry(app, nav) }(this, currentEntry())

@Composable
fun AnimatedContentScope.usageRoute(app: GalletroApp, nav: NavHostController) =
    remember(nav) { UsageEntry(app, nav) }(this, currentEntry())

@Composable
fun AnimatedContentScope.keysRoute(app: GalletroApp, nav: NavHostController) =
    remember(nav) { KeysEntry(app, nav) }(this, currentEntry())

@Composable
fun AnimatedContentScope.supportRoute(app: GalletroApp, nav: NavHostController) =
    remember(nav) { SupportEntry(app, nav) }(this, currentEntry())

@Composable
fun AnimatedContentScope.devChannelRoute(app: GalletroApp, nav: NavHostController) =
    remember(nav) { DevChannelEntry(app, nav) }(this, currentEntry())

@Composable
fun AnimatedContentScope.plannedRoute(
    plannedFeature: MutableState<Pair<String, String>?>,
    app: GalletroApp,
    nav: NavHostController,
) = remember(nav) { PlannedEntry(plannedFeature, app, nav) }(this, currentEntry())
