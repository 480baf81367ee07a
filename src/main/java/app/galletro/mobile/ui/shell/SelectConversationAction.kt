/*
 * Opens a conversation from the drawer. It sets the current id and increments the session counter
 * synchronously, then launches a coroutine in the given scope that suspends until the drawer has
 * closed.
 */
package app.galletro.mobile.ui.shell

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import app.galletro.mobile.core.model.ConversationRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SelectConversationAction(
    private val row: ConversationRow,
    private val scope: CoroutineScope,
    private val current: MutableState<String?>,
    private val session: MutableState<Int>,
    private val drawer: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // Switch the active chat right away; the drawer closes in a separate coroutine.
        current.value = row.id
        // Bumping session changes state even when the already-open row is tapped again, since
        // assigning the same id to current would not change its value.
        session.value = session.value + 1
        scope.launch {
            CloseDrawerAction(drawer).invoke(scope)
        }
    }
}
