package app.galletro.mobile.ui.chat

import app.galletro.mobile.GalletroApp

/** Deletes a pending attachment on the server, best-effort: any failure is ignored. */
suspend fun deleteAttachment(app: GalletroApp, owner: String, att: PendingAttachment) {
    // runCatching also swallows CancellationException, so cancelling the caller does not interrupt
    // this call.
    runCatching { app.client.deleteAttachment(owner, att.id) }
}
