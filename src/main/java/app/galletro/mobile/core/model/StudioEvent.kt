package app.galletro.mobile.core.model

/**
 * An event in a paired studio session.
 *
 *  - Snapshot carries the workspace, its tasks and a slice of recent activity.
 *  - Step is one appended activity entry.
 *  - Ask carries a permission request that needs a yes/no answer.
 *  - Answered marks a permission request as decided.
 *  - Heartbeat and Ended carry no data beyond the end reason.
 */
sealed interface StudioEvent {
    /**
     * Has no fields, so every Paired instance is equal to every other.
     */
    data object Paired : StudioEvent
    /**
     * Unlike StudioPairing.workspace, workspace may be null here, so consumers must handle a
     * snapshot without one.
     */
    data class Snapshot(
        val workspace: String?,
        val tasks: List<StudioTask>,
        val activity: List<StudioActivity>,
    ) : StudioEvent
    data class Step(val entry: StudioActivity) : StudioEvent
    data class Ask(val request: StudioPermission) : StudioEvent
    /**
     * Carries only the request id, so it can be matched to an earlier Ask only through
     * StudioPermission.id.
     */
    data class Answered(val requestId: String) : StudioEvent
    data object Heartbeat : StudioEvent
    data class Ended(val reason: String) : StudioEvent
}
