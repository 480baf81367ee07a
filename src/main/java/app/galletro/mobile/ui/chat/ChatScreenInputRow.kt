/*
 * Draws the chat composer: a borderless multi-line text field for the draft, and below it a row
 * with an attach menu, a call button and one button that both sends and stops. The composable
 * keeps no state of its own. Every value it reads or writes comes from the caller as a
 * MutableState or SnapshotStateList, so it redraws when those change elsewhere. The main button
 * branches on streamingState: when false it records the send time and hands the full set of states
 * to send; when true it calls stopGeneration, unless the send was less than 400 ms ago.
 */
package app.galletro.mobile.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.galletro.mobile.R
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.VfmTier
import app.galletro.mobile.phone.PhoneIntelligence
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Apart from the draft, attachment, menu, upload, streaming and send-time states, most parameters
 * are only read here to be handed on to send, and streamJobState and activityState also go to
 * stopGeneration.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreenInputRow(
    draftState: MutableState<String>,
    onOpenCall: () -> Unit,
    attachments: SnapshotStateList<PendingAttachment>,
    app: GalletroApp,
    keyGen: AtomicLong,
    scope: CoroutineScope,
    listState: LazyListState,
    onConversationCreated: (String) -> Unit,
    attachMenuState: MutableState<Boolean>,
    uploadingState: MutableState<Boolean>,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    filePicker: ManagedActivityResultLauncher<String, Uri?>,
    streamingState: MutableState<Boolean>,
    lastSendAtState: MutableState<Long>,
    streamJobState: MutableState<Job?>,
    activityState: MutableState<String?>,
    bubbles: SnapshotStateList<Bubble>,
    noticeState: MutableState<String?>,
    permissionAskState: MutableState<PhoneIntelligence.Capability?>,
    lastWasNetworkState: MutableState<Boolean>,
    lastUserTextState: MutableState<String>,
    liveIdState: MutableState<String?>,
    selfCreatedState: MutableState<Boolean>,
    tierState: MutableState<VfmTier>,
) {
    // Input area: the text field above a row of actions.
    Column(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The field reads draftState and writes every edit straight back, so the draft is visible
        // to canSend and send. maxLines 6 lets it grow to six lines and then scroll. The
        // transparent colors remove both the filled background and the underline in every state.
        TextField(
            value = draftState.value,
            onValueChange = { draftState.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.chat_hint)) },
            maxLines = 6,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
            ),
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The attach button opens a menu for picking an image or a file.
            Box {
                // This button is disabled while uploadingState is true, so the attach menu cannot
                // be opened during an upload.
                IconButton(
                    onClick = { attachMenuState.value = true },
                    enabled = !uploadingState.value,
                ) { Icon(Icons.Default.AttachFile, stringResource(R.string.chat_attach)) }
                // attachMenuState alone decides whether the menu is shown. Tapping outside the
                // menu clears it.
                DropdownMenu(
                    expanded = attachMenuState.value,
                    onDismissRequest = { attachMenuState.value = false },
                ) {
                    // The menu is closed before the picker launches, so it is not still open when
                    // the picker returns. ImageOnly limits the system media picker to images, and
                    // the chosen Uri, or null, goes to the caller's launcher callback.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_attach_image)) },
                        leadingIcon = { Icon(Icons.Default.Photo, null) },
                        onClick = {
                            attachMenuState.value = false
                            imagePicker.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_attach_file)) },
                        leadingIcon = { Icon(Icons.Default.AttachFile, null) },
                        onClick = {
                            attachMenuState.value = false
                            filePicker.launch("*/*")
                        },
                    )
                }
            }

            // Opens the call screen.
            IconButton(
                onClick = onOpenCall,
            ) { Icon(Icons.Default.Call, stringResource(R.string.call_screen_title)) }

            // The spacer takes all leftover width, which pushes the send/stop button to the far
            // right of the row.
            Spacer(Modifier.weight(1f))

            // While streaming, the button is always enabled so the reply can be stopped even with
            // an empty draft. Otherwise it needs non-blank text or at least one attachment, and no
            // upload in progress. For example, a draft of "  " with no attachments gives false,
            // and "" with one attachment gives true unless an upload is running.
            val canSend = streamingState.value ||
                ((draftState.value.isNotBlank() || attachments.isNotEmpty()) &&
                    !uploadingState.value)
            // The same button sends or stops, depending on streamingState at the moment of the tap
            // rather than when it was drawn.
            FilledIconButton(
                onClick = {
                        if (streamingState.value) {
                            // Ignore a second tap within 400 ms of sending.
                            if (System.currentTimeMillis() - lastSendAtState.value > 400) {
                                // The check is strictly greater than 400 ms. With a send at
                                // t=1000, a tap at t=1300 (300 ms) or t=1400 (400 ms) is ignored,
                                // and a tap at t=1401 stops generation.
                                stopGeneration(streamJobState, streamingState, activityState)
                            }
                        } else {
                            // The time is saved before send is called, so it is already set when
                            // the button next acts as a stop button, and the 400 ms guard compares
                            // against it.
                            lastSendAtState.value = System.currentTimeMillis()
                            // send gets the state holders themselves, not their current values, so
                            // it can update the draft, the bubble list, the streaming and upload
                            // flags and the other states directly.
                            send(
                                attachments = attachments,
                                app = app,
                                keyGen = keyGen,
                                bubbles = bubbles,
                                listState = listState,
                                scope = scope,
                                draft = draftState,
                                streaming = streamingState,
                                noticeState = noticeState,
                                lastUserTextState = lastUserTextState,
                                lastWasNetworkState = lastWasNetworkState,
                                permissionAskState = permissionAskState,
                                onConversationCreated = onConversationCreated,
                                liveIdState = liveIdState,
                                selfCreatedState = selfCreatedState,
                                tierState = tierState,
                                uploading = uploadingState,
                                activityState = activityState,
                                streamJobState = streamJobState,
                            )
                        }
                },
                modifier = Modifier.size(38.dp),
                enabled = canSend,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                ),
            ) {
                // The icon and its content description use the same streamingState test as
                // onClick, so a Stop icon always means a tap will stop generation.
                Icon(
                    if (streamingState.value) Icons.Default.Stop else Icons.Default.ArrowUpward,
                    if (streamingState.value) stringResource(R.string.chat_stop)
                    else stringResource(R.string.chat_send),
                )
            }
        }
    }
}
