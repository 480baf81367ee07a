/*
 * Draws the chat screen's bottom area, from top to bottom: an activity line, a notice line, a
 * copied label, a permission prompt, a scrolling strip of pending attachments, and the message
 * composer inside an outlined rounded surface. ChatBottomBar is invoked as a composable, so each
 * row appears or disappears as soon as the state holder it reads changes, whoever writes it. The
 * composer, ChatScreenInputRow, is handed every holder here except the copied flag and the
 * permissions callback. Removing an attachment updates the shared list first and then, only when a
 * conversation id is set, launches deleteAttachment on the caller's scope.
 */
package app.galletro.mobile.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.VfmTier
import app.galletro.mobile.phone.PhoneIntelligence

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The chat's bottom bar, holding only references to state and callbacks created by its caller.
 * Every write here goes to that shared state, so the caller and the composer below see the same
 * values.
 */
internal class ChatBottomBar(
    private val attachments: SnapshotStateList<PendingAttachment>,
    private val activityState: MutableState<String?>,
    private val noticeState: MutableState<String?>,
    private val copiedState: MutableState<Boolean>,
    private val permissionAskState: MutableState<PhoneIntelligence.Capability?>,
    private val onOpenPermissions: () -> Unit,
    private val uploadingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val app: GalletroApp,
    private val liveIdState: MutableState<String?>,
    private val draftState: MutableState<String>,
    private val onOpenCall: () -> Unit,
    private val keyGen: AtomicLong,
    private val listState: LazyListState,
    private val onConversationCreated: (String) -> Unit,
    private val attachMenuState: MutableState<Boolean>,
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val filePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val streamingState: MutableState<Boolean>,
    private val lastSendAtState: MutableState<Long>,
    private val streamJobState: MutableState<Job?>,
    private val bubbles: SnapshotStateList<Bubble>,
    private val lastWasNetworkState: MutableState<Boolean>,
    private val lastUserTextState: MutableState<String>,
    private val selfCreatedState: MutableState<Boolean>,
    private val tierState: MutableState<VfmTier>,
) {
    /**
     * Each holder read in this body subscribes the composition to it, and the order of the
     * children below fixes the vertical stacking of the rows.
     */
    @Composable
    @Suppress("LongMethod")
    operator fun invoke() {
            // The inset modifiers keep the whole column above the system navigation bar and the
            // on-screen keyboard.
            Column(
                Modifier
                    .background(MaterialTheme.colorScheme.background)
                    .navigationBarsPadding()
                    .imePadding(),
            ) {
                // Only null hides this line; an empty string still produces a padded, text-less
                // row.
                activityState.value?.let {
                    Text(
                        it,
                        Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                        fontStyle = FontStyle.Italic,
                    )
                }
                // Styled in the error color and without italics, which sets it apart from the
                // activity line above.
                noticeState.value?.let {
                    Text(
                        it,
                        Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                }
                // The label text is fixed, and this code never sets the flag back to false, so the
                // label stays until another writer clears it.
                if (copiedState.value) {
                    Text(
                        "نُسخ ✓",
                        Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                    )
                }
                // Tapping clears permissionAskState before calling onOpenPermissions, so the
                // prompt row is gone on the next recomposition whatever the callback does.
                permissionAskState.value?.let { cap ->
                    Row(
                        Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        TextButton(
                            onClick = {
                                permissionAskState.value = null
                                onOpenPermissions()
                            },
                        ) { PermissionLabel(cap) }
                    }
                }
                // The strip shows while there is at least one attachment or an upload is running,
                // so an upload with an empty list still shows the spinner chip alone.
                if (attachments.isNotEmpty() || uploadingState.value) {
                    // The remembered scroll state keeps the strip's scroll position across
                    // recompositions, and chips wider than the screen can be scrolled into view.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Iterating the SnapshotStateList subscribes to it; removals happen later
                        // in a click handler, not while this loop runs.
                        attachments.forEach { a ->
                            AttachmentChip(a) {
                                // List.remove drops the first element equal to a, so with two
                                // equal attachments the earlier one goes, not necessarily the
                                // tapped chip.
                                attachments.remove(a)
                                // Once a conversation exists, the removal is also handed to the app.
                                val owner = liveIdState.value
                                // The launched job is not awaited or checked here, so the chip is
                                // already gone whether or not the app-side deletion succeeds.
                                if (owner != null) scope.launch { deleteAttachment(app, owner, a) }
                            }
                        }
                        // Placed after the attachment chips, so the spinner always sits at the end
                        // of the strip.
                        if (uploadingState.value) {
                            Row(
                                Modifier
                                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                // A 14dp indicator with a 2dp stroke, sized to sit beside 12sp
                                // text.
                                CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                                // The Row has no spacing between children, so the leading spaces
                                // in this fixed label are what separate it from the spinner.
                                Text("  يرفع…", fontSize = 12.sp)
                            }
                        }
                    }
                }
                // ChatScreenInputRow takes its 24 arguments by position, and several share a type
                // such as MutableState<Boolean> or MutableState<String?>, so a swapped pair would
                // still compile; any change to its parameter order must be mirrored in this call.
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    shape = RoundedCornerShape(26.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                ) {
                    // The composer gets the same state as the rows above. Its changes to the
                    // notice, activity, upload, permission and live-id state show up there on the
                    // next recomposition.
                    ChatScreenInputRow(draftState, onOpenCall, attachments, app, keyGen, scope, listState, onConversationCreated, attachMenuState, uploadingState, imagePicker, filePicker, streamingState, lastSendAtState, streamJobState, activityState, bubbles, noticeState, permissionAskState, lastWasNetworkState, lastUserTextState, liveIdState, selfCreatedState, tierState)
                }
            }
    }
}
