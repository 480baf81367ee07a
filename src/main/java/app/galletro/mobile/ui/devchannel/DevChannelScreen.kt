package app.galletro.mobile.ui.devchannel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.DevMessageRow
import app.galletro.mobile.core.model.parseDevMessage
import app.galletro.mobile.core.model.parseDevMessages
import app.galletro.mobile.ui.common.BackNavigationIcon
import app.galletro.mobile.ui.common.ErrorText
import app.galletro.mobile.ui.common.RoundCard
import app.galletro.mobile.ui.common.shortDate

import kotlinx.coroutines.launch

/**
 * قناة المطوّرين: رسائل المستخدم إلى فريق التطوير وردودهم، الأقدم أولًا، مع حقل إرسال.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevChannelScreen(app: GalletroApp, onBack: () -> Unit) {
    var messages by remember { mutableStateOf<List<DevMessageRow>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf("") }
    // Blocks a second send while one is in flight.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs once when the screen enters composition. A message with no stamp sorts as "" and so
    // comes before all others.
    LaunchedEffect(Unit) {
        // Stamps are ISO strings, so sorting them as text puts the oldest first.
        runCatching { parseDevMessages(app.client.devMessages()).sortedBy { it.createdAt.orEmpty() } }
            .onSuccess { messages = it }
            .onFailure { error = "تعذّر تحميل الرسائل — تحقّق من الاتصال" }
        // Cleared on success and on failure alike, so a failed load shows the error in place of an
        // endless spinner.
        loading = false
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("قناة المطوّرين") },
            navigationIcon = { BackNavigationIcon(onBack) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            if (loading) {
                // The weight keeps the input row pinned at the bottom while loading.
                Column(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // The error row sits above the messages; after a failed send, it and the list
                    // show together.
                    error?.let { item { ErrorText(it) } }
                    // The hint shows only when nothing loaded and nothing failed.
                    if (messages.isEmpty() && error == null) {
                        item {
                            Text(
                                "اكتب للمطوّرين مباشرة: اقتراح، مشكلة أو سؤال.",
                                Modifier.fillMaxWidth().padding(top = 60.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                            )
                        }
                    }
                    // Ids must be unique, because the lazy list does not accept duplicate keys.
                    items(messages, key = { it.id }) { m ->
                        // The user's own messages go to the developers; everything else is their
                        // reply, signed by its responder.
                        RoundCard(Modifier.fillMaxWidth().padding(vertical = 5.dp), contentPadding = PaddingValues(12.dp)) {
                            // A blank responder falls back to the team label.
                            Text(
                                if (m.toDev) "أنا" else m.responder.ifBlank { "فريق المطوّرين" },
                                color = if (m.toDev) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
                                fontSize = 10.sp,
                            )
                            Text(m.body, fontSize = 13.sp, lineHeight = 21.sp)
                            Text(shortDate(m.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
                        }
                    }
                }
            }
            // The input row is outside the loading branch, so typing works while messages load.
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    maxLines = 4,
                    placeholder = { Text("رسالتك للمطوّرين") },
                )
                // The draft is trimmed before sending. The button stays disabled while the draft
                // is blank or a send is running.
                TextButton(
                    onClick = {
                        val text = draft.trim()
                        busy = true
                        scope.launch {
                            // The server answers with the stored message, which is appended as
                            // is; the draft is kept on failure so the user can retry.
                            runCatching { parseDevMessage(app.client.sendDevMessage(text)) }
                                .onSuccess { row -> row?.let { messages = messages + it }; draft = ""; error = null }
                                .onFailure { error = "تعذّر إرسال الرسالة" }
                            // Reset after success or failure, so the button comes back either way.
                            busy = false
                        }
                    },
                    enabled = !busy && draft.isNotBlank(),
                ) { Text("إرسال") }
            }
        }
    }
}
