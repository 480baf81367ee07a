package app.galletro.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.galletro.mobile.ui.chat.ChatScreen

/** One chat; conversationId pulled from the nav arguments. Nothing is shown without it. */
private class ChatDestination(
    private val app: GalletroApp,
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // A missing arguments bundle or conversationId key returns before composing, leaving the
        // destination blank instead of failing.
        val id = entry.arguments?.getString("conversationId") ?: return
        // Back and home both only pop one entry, so home reaches the home route only when chat
        // sits directly above it. The default mask 64 leaves one optional parameter at its default
        // value.
        ChatScreen(
            app = app,
            conversationId = id,
            onBack = { nav.popBackStack() },
            onHome = { nav.popBackStack() },
            onPermissions = { nav.navigate(Routes.PERMISSIONS) },
            onVoiceCall = { nav.navigate(Routes.CALL) },
            composer = composer,
            changed = 0,
            default = 64,
        )
    }
}
