package app.galletro.mobile.core.model

/**
 * Identifies an accepted pairing: its session id and workspace.
 */
data class StudioPairing(val sessionId: String, val workspace: String)
