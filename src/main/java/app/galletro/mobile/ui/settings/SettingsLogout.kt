/*
 * Suspends through the client logout, then runs onBack; if logout throws, onBack is skipped.
 */
package app.galletro.mobile.ui.settings

import app.galletro.mobile.GalletroApp

internal suspend fun logoutThenBack(
    app: GalletroApp,
    onBack: () -> Unit,
) {
    app.client.logout()
    onBack()
}
