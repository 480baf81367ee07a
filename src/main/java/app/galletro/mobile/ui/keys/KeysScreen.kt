package app.galletro.mobile.ui.keys

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.ApiKeyRow
import app.galletro.mobile.core.model.parseApiKeys
import app.galletro.mobile.ui.common.BackNavigationIcon
import app.galletro.mobile.ui.common.ErrorText
import app.galletro.mobile.ui.common.RoundCard
import app.galletro.mobile.ui.common.shortDate
import kotlinx.coroutines.launch

/**
 * Lists the account's API keys, masked, with their rate limit and dates; a key can be revoked
 * after a confirmation and then shows as revoked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeysScreen(app: GalletroApp, onBack: () -> Unit) {
    var keys by remember { mutableStateOf<List<ApiKeyRow>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmRevoke by remember { mutableStateOf<ApiKeyRow?>(null) }
    val scope = rememberCoroutineScope()

    // Shared by the first load and by each revoke. Success also clears an earlier error, and
    // failure keeps the last list shown.
    suspend fun reload() {
        runCatching { parseApiKeys(app.client.listApiKeys()) }
            .onSuccess { keys = it; error = null }
            .onFailure { error = "تعذّر تحميل المفاتيح — تحقق من الاتصال" }
        // loading only ever goes from true to false, so later reloads swap the list in place
        // without a spinner.
        loading = false
    }

    LaunchedEffect(Unit) { reload() }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("مفاتيح API") },
            navigationIcon = { BackNavigationIcon(onBack) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }) { pad ->
        if (loading) {
            // The spinner fills the whole screen below the bar until the first load ends.
            Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            ) {
                error?.let { item { ErrorText(it) } }
                // The empty hint shows only when no keys loaded and no error is shown.
                if (keys.isEmpty() && error == null) {
                    item {
                        Column(
                            Modifier.fillMaxWidth().padding(top = 60.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("لا توجد مفاتيح بعد", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        }
                    }
                }
                // Keyed by id, so a reloaded list keeps each row matched to its key. Ids must be
                // unique.
                items(keys, key = { it.id }) { k ->
                    val revoked = k.revokedAt != null
                    RoundCard(Modifier.fillMaxWidth().padding(vertical = 5.dp), contentPadding = PaddingValues(12.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(k.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            // A revoked key loses its button: revoking is final.
                            if (revoked) {
                                Text("مُبطَل", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                            } else {
                                TextButton(onClick = { confirmRevoke = k }) { Text("إبطال") }
                            }
                        }
                        // Only the masked form is shown; the list never gives the full key.
                        Text(k.masked, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
                        Spacer(Modifier.height(4.dp))
                        // shortDate gets lastUsedAt as it stands, so a key that has never been
                        // used is handled there.
                        Text(
                            "حتى ${k.rateLimitRpm} طلب/دقيقة · أُنشئ ${shortDate(k.createdAt)} · آخر استخدام ${shortDate(k.lastUsedAt)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                        )
                        if (revoked) {
                            Text("أُبطل ${shortDate(k.revokedAt)}", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
                        }
                    }
                }
                // Keeps the last card clear of the screen's bottom edge.
                item { Spacer(Modifier.height(40.dp)) }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows whenever a key is pending. k is captured, so
    // the revoke below uses it after confirmRevoke is cleared.
    confirmRevoke?.let { k ->
        AlertDialog(
            onDismissRequest = { confirmRevoke = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmRevoke = null
                    scope.launch {
                        // After a revoke the list is reloaded rather than edited, so the revoked
                        // mark and date come from the server. On failure the list stays as it was.
                        runCatching { app.client.revokeApiKey(k.id) }
                            .onSuccess { reload() }
                            .onFailure { error = "تعذّر إبطال المفتاح" }
                    }
                }) { Text("نعم، أبطله") }
            },
            dismissButton = { TextButton(onClick = { confirmRevoke = null }) { Text("إلغاء") } },
            title = { Text("إبطال «${k.name}»؟") },
            text = { Text("أي تطبيق يستخدم هذا المفتاح يتوقف فورًا، ولا يمكن التراجع.") },
        )
    }
}
