package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.chat.ChatScreen

/** One chat; conversationId pulled from the nav arguments. Nothing is shown without it. */
class ChatDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or conversationId key returns before composing, leaving the
        // destination blank instead of failing.
        val id = entry.arguments?.getString("conversationId") ?: return
        // Back and home both only pop one entry, so home reaches the home route only when chat
        // sits directly above it.
        ChatScreen(
            app = app,
            chatId = id,
            onMenu = { nav.popBackStack() },
            onNewChat = { nav.popBackStack() },
            onOpenPermissions = { nav.navigate(Routes.PERMISSIONS) },
            onCall = { nav.navigate(Routes.CALL) },
            onPersisted = {},
        )
    }
}
