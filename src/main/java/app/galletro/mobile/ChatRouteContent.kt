/*
 * Hosts the chat destination by composing ChatShell with one callback per screen it can open. Most
 * callbacks just push a fixed route onto the shared NavHostController. The planned-feature
 * callback first writes its key and title into the shared plannedFeature state, then navigates.
 * The logged-out callback clears the back stack down through HOME. pendingProject is passed
 * through to the shell as the state object itself.
 */
package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.shell.ChatShell

/** Chat route host. Composes [ChatShell] with one navigation callback
 *  per destination reachable from the shell. */
class ChatRouteContent(
    private val app: GalletroApp,
    private val nav: NavHostController,
    private val pendingProject: MutableState<String?>,
    private val plannedFeature: MutableState<Pair<String, String>?>,
) {
    /**
     * The lambdas are only created here and run when the shell invokes them, so composing this
     * route never navigates by itself.
     */
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Plain navigate calls push each route on top of the current entry, so back returns here.
        val openSettings: () -> Unit = { nav.navigate(Routes.SETTINGS) }
        val openPermissions: () -> Unit = { nav.navigate(Routes.PERMISSIONS) }
        val openStudio: () -> Unit = { nav.navigate(Routes.STUDIO) }
        val openCall: () -> Unit = { nav.navigate(Routes.CALL) }
        val openConnectors: () -> Unit = { nav.navigate(Routes.CONNECTORS) }
        val openProjects: () -> Unit = { nav.navigate(Routes.PROJECTS) }
        val openArtifacts: () -> Unit = { nav.navigate(Routes.ARTIFACTS) }
        val openBilling: () -> Unit = { nav.navigate(Routes.BILLING) }
        val openUsage: () -> Unit = { nav.navigate(Routes.USAGE) }
        val openKeys: () -> Unit = { nav.navigate(Routes.KEYS) }
        val openSupport: () -> Unit = { nav.navigate(Routes.SUPPORT) }
        val openDevChannel: () -> Unit = { nav.navigate(Routes.DEV_CHANNEL) }
        val openStudioConsole: () -> Unit = { nav.navigate(Routes.STUDIO_CONSOLE) }
        // The pair is stored before navigate runs, so it is set by the time the planned route
        // composes; a later call overwrites it.
        val openPlannedFeature: (String, String) -> Unit = { key, title ->
            plannedFeature.value = key to title
            nav.navigate(Routes.PLANNED)
        }
        // popUpTo HOME with inclusive removes HOME and every entry above it before login is
        // pushed, so back cannot return to them.
        val openLogin: () -> Unit = { nav.navigate(Routes.LOGIN) { popUpTo(Routes.HOME) { inclusive = true } } }

        // pendingProject goes in as the MutableState, not its value, so the shell shares the
        // caller's state.
        ChatShell(
            app = app,
            onOpenSettings = openSettings,
            onOpenPermissions = openPermissions,
            onOpenStudio = openStudio,
            onOpenCall = openCall,
            onOpenConnectors = openConnectors,
            onOpenProjects = openProjects,
            onOpenArtifacts = openArtifacts,
            onOpenBilling = openBilling,
            onOpenUsage = openUsage,
            onOpenKeys = openKeys,
            onOpenSupport = openSupport,
            onOpenDevChannel = openDevChannel,
            onOpenStudioConsole = openStudioConsole,
            onOpenPlanned = openPlannedFeature,
            pendingProject = pendingProject,
            onLoggedOut = openLogin,
        )
    }
}
