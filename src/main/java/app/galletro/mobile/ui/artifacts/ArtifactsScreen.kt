/*
 * Shows a screen that fetches the user's artifacts from app.client and lets them open, copy,
 * share, rename, delete or restore older versions of each one. All data lives in remembered
 * Compose state inside ArtifactsScreen, and two local suspend helpers do the fetching: reload
 * refreshes the list and openArtifact loads one artifact for the detail dialog. Each of the three
 * dialogs shows when its nullable state (open, renaming, confirmDelete) is non-null and closes
 * when that state is set back to null. Every network action runs in the composition's coroutine
 * scope, and any failure only writes a message into error, which the list shows at its top.
 */
package app.galletro.mobile.ui.artifacts

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.ArtifactRow
import app.galletro.mobile.core.model.ArtifactVersionRow
import app.galletro.mobile.core.model.parseArtifact
import app.galletro.mobile.core.model.parseArtifactVersions
import app.galletro.mobile.core.model.parseArtifacts
import app.galletro.mobile.ui.common.BackNavigationIcon
import app.galletro.mobile.ui.common.ErrorText
import app.galletro.mobile.ui.common.RoundCard
import kotlinx.coroutines.launch

/**
 * Lists the user's stored artifacts; tap one to view its content and version
 * history, copy, share, rename or delete it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArtifactsScreen(app: GalletroApp, onBack: () -> Unit) {
    // The list is replaced as a whole on each successful reload and is never edited item by item.
    var artifacts by remember { mutableStateOf<List<ArtifactRow>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null while the detail dialog is shown; it holds the fetched detail, or the list row if
    // parsing returned null.
    var open by remember { mutableStateOf<ArtifactRow?>(null) }
    var versions by remember { mutableStateOf<List<ArtifactVersionRow>>(emptyList()) }
    // renaming and confirmDelete each hold the artifact their dialog acts on, so the dialog still
    // knows its target even if open changes.
    var renaming by remember { mutableStateOf<ArtifactRow?>(null) }
    var renameText by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf<ArtifactRow?>(null) }
    // Coroutines started from this scope are cancelled when the screen leaves composition, so a
    // request still in flight then applies no state changes.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current

    suspend fun reload() {
        // A failed fetch keeps the previous list and only sets the message; a successful one also
        // clears any earlier error, including errors from other actions.
        runCatching { parseArtifacts(app.client.listArtifacts()) }
            .onSuccess { artifacts = it; error = null }
            .onFailure { error = "تعذّر تحميل المصنوعات — تحقق من الاتصال" }
        // loading starts true and is only ever set to false, so the spinner shows just for the
        // first load and later reloads refresh the list in place.
        loading = false
    }

    // Loads the full artifact together with its version history.
    suspend fun openArtifact(a: ArtifactRow) {
        // Both requests share one runCatching, so if either throws, the dialog state is left as it
        // was and only error is set.
        runCatching {
            val detail = parseArtifact(app.client.getArtifact(a.id))
            val hist = parseArtifactVersions(app.client.artifactVersions(a.id))
            detail to hist
        }.onSuccess { (detail, hist) ->
            open = detail ?: a; versions = hist
        }.onFailure { error = "تعذّر فتح المصنوع" }
    }

    // Keyed on Unit, this runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("ملفاتي") },
            navigationIcon = { BackNavigationIcon(onBack) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }) { pad ->
        if (loading) {
            Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // The error row sits above the items, so a list that still has data from an
                // earlier load stays visible under the message.
                error?.let { item { ErrorText(it) } }
                // The empty-state hint appears only when there is no error, so a failed first load
                // shows just the error and not the hint.
                if (artifacts.isEmpty() && error == null) {
                    item {
                        Column(
                            Modifier.fillMaxWidth().padding(top = 60.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("لا توجد ملفات محفوظة بعد", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        }
                    }
                }
                // Items are keyed by id, so each id must be unique within the list, because
                // LazyColumn rejects duplicate keys.
                items(artifacts, key = { it.id }) { a ->
                    RoundCard(
                        Modifier.fillMaxWidth().padding(vertical = 5.dp).clickable {
                            // Tapping does not open anything straight away; the dialog appears
                            // only after both detail requests succeed.
                            scope.launch { openArtifact(a) }
                        },
                        contentPadding = PaddingValues(12.dp),
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.padding(end = 8.dp)) {
                                Text(a.title, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                // The language tag is hidden when it is blank; otherwise it is
                                // shown upper-cased, e.g. "kotlin" becomes "KOTLIN".
                                if (a.language.isNotBlank()) {
                                    Text(a.language.uppercase(), color = MaterialTheme.colorScheme.primary, fontSize = 10.sp)
                                }
                                Text(a.preview, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 2)
                            }
                        }
                    }
                }
                item { Spacer(Modifier.height(40.dp)) }
            }
        }
    }

    // Dismissing also clears versions so that history from one artifact never appears under the
    // next one that is opened.
    open?.let { a ->
        AlertDialog(
            onDismissRequest = { open = null; versions = emptyList() },
            confirmButton = {
                TextButton(onClick = { clipboard.setText(AnnotatedString(a.content)) }) { Text("نسخ") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            // The share uses the full content, not the preview, and the artifact
                            // title serves as both the subject and the chooser heading.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, a.title)
                            putExtra(Intent.EXTRA_TEXT, a.content)
                        }
                        context.startActivity(Intent.createChooser(send, a.title))
                    }) { Text("مشاركة") }
                    // The field is seeded with the current title before the rename dialog opens,
                    // so the user edits the existing name.
                    TextButton(onClick = { renameText = a.title; renaming = a }) { Text("إعادة تسمية") }
                    TextButton(onClick = { confirmDelete = a }) { Text("حذف") }
                }
            },
            title = { Text(a.title, fontSize = 15.sp) },
            text = {
                val body = if (a.content.isBlank()) a.preview else a.content
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // body falls back to the list preview when the fetched content is blank; the
                    // text is capped at 320dp high inside a scrolling column.
                    Text(
                        body,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                        modifier = Modifier.heightIn(max = 320.dp),
                    )
                    // The history section appears only with two or more versions, because a lone
                    // version has nothing to restore.
                    if (versions.size > 1) {
                        Spacer(Modifier.height(12.dp))
                        Text("النسخ", fontSize = 12.sp)
                        Text(
                            "الاستعادة تضيف نسخة جديدة بالمحتوى القديم — ما تمحي شي.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                        )
                        versions.forEach { v ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("نسخة ${v.version} · ${sizeLabel(v.sizeBytes)}", fontSize = 11.sp)
                                // The version equal to the open artifact's own version gets no
                                // restore button.
                                if (v.version != a.version) {
                                    TextButton(onClick = {
                                        scope.launch {
                                            // On success the artifact is fetched again so the
                                            // dialog shows the new current version and history,
                                            // and then the list is reloaded so its preview
                                            // matches.
                                            runCatching { app.client.restoreArtifactVersion(a.id, v.version) }
                                                .onSuccess { openArtifact(a); reload() }
                                                .onFailure { error = "تعذّر استعادة النسخة" }
                                        }
                                    }) { Text("استعادة") }
                                }
                            }
                        }
                    }
                }
            },
        )
    }

    // rename
    renaming?.let { a ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = {
                TextButton(onClick = {
                    val t = renameText.trim(); renaming = null
                    if (t.isNotEmpty() && t != a.title) {
                        // The input is trimmed first; blank or unchanged names close the dialog
                        // without a request.
                        scope.launch {
                            runCatching { app.client.renameArtifact(a.id, t) }
                                .onSuccess { reload()
                                    // After reload, an open detail dialog for the same artifact
                                    // gets the new title by copying the renaming target, without a
                                    // new fetch.
                                    open = if (open?.id == a.id) a.copy(title = t) else open }
                                .onFailure { error = "تعذّرت إعادة التسمية" }
                        }
                    }
                }) { Text("حفظ") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("إلغاء") } },
            title = { Text("إعادة تسمية") },
            text = { TextField(value = renameText, onValueChange = { renameText = it }, singleLine = true) },
        )
    }

    // delete confirmation
    confirmDelete?.let { a ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    val target = a; confirmDelete = null
                    scope.launch {
                        // The confirm dialog is already closed when this starts; on success the
                        // detail dialog and its history are cleared before the list reloads.
                        runCatching { app.client.deleteArtifact(target.id) }
                            .onSuccess { open = null; versions = emptyList(); reload() }
                            .onFailure { error = "تعذّر حذف المصنوع" }
                    }
                }) { Text("حذف") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("إلغاء") } },
            title = { Text("حذف «${a.title}»؟") },
            text = { Text("لا يمكن التراجع عن الحذف.") },
        )
    }
}

/**
 * Sizes use integer division by powers of 1024 and truncate, e.g. 1536 gives 1 in the kilo unit
 * and 3,500,000 gives 3 in the mega unit.
 */
private fun sizeLabel(b: Int) = when {
    // Anything under 1024, including zero or negative values, is shown as a raw byte count.
    b < 1024 -> "$b بايت"
    b < 1024 * 1024 -> "${b / 1024} كيلو"
    else -> "${b / (1024 * 1024)} ميغا"
}
