/*
 * Suspends until the given drawer state finishes closing, so it must be called from within a
 * coroutine.
 */
package app.galletro.mobile.ui.shell

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerAction(private val drawer: DrawerState) {
    suspend fun invoke(scope: CoroutineScope) {
        drawer.close()
    }
}
