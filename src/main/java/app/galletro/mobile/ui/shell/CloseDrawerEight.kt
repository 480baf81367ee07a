/*
 * Suspends until the given drawer state has closed, so it has to run inside a coroutine.
 */
package app.galletro.mobile.ui.shell

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

private class CloseDrawerEight(private val drawer: DrawerState) {
    suspend fun invoke(scope: CoroutineScope) {
        drawer.close()
    }
}
