/*
 * Suspends while the app's client deletes the conversation with the row's id, so it must run
 * inside a coroutine.
 */
package app.galletro.mobile.ui.shell

import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.ConversationRow

internal class DeleteConversationAction(private val app: GalletroApp, private val row: ConversationRow) {
    suspend fun invoke() {
        app.client.deleteConversation(row.id)
    }
}
