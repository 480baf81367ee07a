/*
 * Wraps a call to regenerate in a no-argument function object so it can be passed where a plain
 * click handler is expected. It holds the chat's shared state, such as the bubble list, streaming
 * flag, draft and current stream job. It passes all of them on unchanged on every call and reads
 * or writes none of them itself.
 */
package app.galletro.mobile.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.VfmTier
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Regenerates the reply, passing the whole chat state on to `regenerate`. */
class RegenerateAction(
    private val bubbles: SnapshotStateList<Bubble>,
    private val streaming: MutableState<Boolean>,
    private val lastUserText: MutableState<String>,
    private val notice: MutableState<String?>,
    private val scope: CoroutineScope,
    private val keyGen: AtomicLong,
    private val app: GalletroApp,
    private val onConversationCreated: (String) -> Unit,
    private val liveId: MutableState<String?>,
    private val selfCreated: MutableState<Boolean>,
    private val tier: MutableState<VfmTier>,
    private val activity: MutableState<String?>,
    private val draft: MutableState<String>,
    private val streamJob: MutableState<Job?>,
) : () -> Unit {
    /**
     * The fields are MutableState references, not copied values, so regenerate sees whatever the
     * state holds when this is invoked.
     */
    override fun invoke() {
        // The arguments must keep the order of regenerate's parameters; notice, liveId and
        // activity share one type, so swapping them would still compile.
        regenerate(
            bubbles, streaming, lastUserText, notice, scope, keyGen, app,
            onConversationCreated, liveId, selfCreated, tier, activity, draft, streamJob,
        )
    }
}
