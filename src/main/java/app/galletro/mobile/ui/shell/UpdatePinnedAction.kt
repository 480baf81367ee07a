/*
 * Suspends while the client updates the conversation, setting pinned to the opposite of the row's
 * captured value.
 */
package app.galletro.mobile.ui.shell

import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.ConversationRow

internal class UpdatePinnedAction(private val app: GalletroApp, private val row: ConversationRow) {
    suspend fun invoke() {
        app.client.updateConversation(row.id, pinned = !row.pinned)
    }
}
