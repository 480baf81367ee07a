package app.galletro.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.galletro.mobile.ui.artifacts.ArtifactsScreen
import app.galletro.mobile.ui.login.LoginScreen
import app.galletro.mobile.ui.projects.ProjectsScreen
import app.galletro.mobile.ui.theme.GalletroTheme

/**
 * The app's one activity. The launcher opens it plainly; the assist entry (the alias themed
 * Theme.Galletro.Assist) asks for the call route, and a "command" extra is handed to the call.
 */
class MainActivity : ComponentActivity() {
    private val routeRequest = mutableStateOf<String?>(null)
    private val commandRequest = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
        val app = application as GalletroApp
        setContent { GalletroTheme { GalletroNav(app, routeRequest, commandRequest) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        val assist = intent?.action == Intent.ACTION_ASSIST ||
            runCatching { packageManager.getActivityInfo(componentName, 0).theme }.getOrNull() == R.style.Theme_Galletro_Assist
        val command = intent?.getStringExtra("command")
        if (command != null) commandRequest.value = command
        if (assist || command != null) routeRequest.value = Routes.CALL
    }
}

/**
 * Builds the app's navigation graph. The two request states let code outside the graph ask for a
 * route or pass a command to the call screen.
 */
@Composable
fun GalletroNav(app: GalletroApp, routeRequest: MutableState<String?>, commandRequest: MutableState<String?>) {
    val nav = rememberNavController()
    // The project picked on the projects screen, handed to the home route.
    val pendingProject = remember { mutableStateOf<String?>(null) }
    // The feature being planned, shared by the home and planned routes.
    val plannedFeature = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Skip the login screen when a session is already stored.
    val start = if (app.client.hasSession()) Routes.HOME else Routes.LOGIN
    // A pending "call" request is consumed once and opens the call route,
    // but only while a session exists.
    val route by routeRequest
    LaunchedEffect(route) {
        // Clearing the request before navigating means the recomposition that follows sees null
        // and cannot open the call route a second time. Without a session the request stays set
        // and is not retried until its value changes.
        if (routeRequest.value == Routes.CALL && app.client.hasSession()) {
            routeRequest.value = null
            nav.navigate(Routes.CALL)
        }
    }
    NavHost(navController = nav, startDestination = start) {
        composable(Routes.LOGIN) {
            LoginScreen(app, onLoggedIn = {
                nav.navigate(Routes.HOME) { popUpTo(Routes.LOGIN) { inclusive = true } }
            })
        }
        composable(Routes.HOME) { homeRoute(app, nav, pendingProject, plannedFeature) }
        composable(Routes.CALL) { callRoute(commandRequest, app, nav) }
        composable(Routes.STUDIO) { studioRoute(app, nav) }
        composable(Routes.STUDIO_CONSOLE) { studioConsoleRoute(app, nav) }
        // Callers must navigate with a concrete id in place of {conversationId} for this route to
        // match.
        composable(Routes.CHAT) { chatRoute(app, nav) }
        composable(Routes.SETTINGS) { settingsRoute(app, nav) }
        composable(Routes.PERMISSIONS) { permissionsRoute(app, nav) }
        composable(Routes.CONNECTORS) { connectorsRoute(app, nav) }
        composable(Routes.PROJECTS) {
            ProjectsScreen(
                app = app,
                onBack = { nav.popBackStack() },
                // Picking a project only records it and returns to the
                // previous screen.
                onOpenProject = { id ->
                    pendingProject.value = id
                    nav.popBackStack()
                },
            )
        }
        composable(Routes.ARTIFACTS) {
            ArtifactsScreen(app, onBack = { nav.popBackStack() })
        }
        composable(Routes.BILLING) { billingRoute(app, nav) }
        composable(Routes.USAGE) { usageRoute(app, nav) }
        composable(Routes.KEYS) { keysRoute(app, nav) }
        composable(Routes.SUPPORT) { supportRoute(app, nav) }
        composable(Routes.DEV_CHANNEL) { devChannelRoute(app, nav) }
        composable(Routes.PLANNED) { plannedRoute(plannedFeature, app, nav) }
    }
}
