package app.galletro.mobile.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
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
import app.galletro.mobile.core.model.ProjectRow
import app.galletro.mobile.core.model.parseProjects
import app.galletro.mobile.ui.common.BackNavigationIcon
import app.galletro.mobile.ui.common.ErrorText
import app.galletro.mobile.ui.common.RoundCard
import kotlinx.coroutines.launch

/**
 * Lists the user's projects; create one (name, instructions), tap one to edit it, delete it after
 * a confirmation, or hand its id to [onOpenProject] to start a chat inside it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectsScreen(app: GalletroApp, onBack: () -> Unit, onOpenProject: (String) -> Unit) {
    var projects by remember { mutableStateOf<List<ProjectRow>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // The row being created (blank id) or edited; null while no form is open.
    var editing by remember { mutableStateOf<ProjectRow?>(null) }
    var name by remember { mutableStateOf("") }
    var instructions by remember { mutableStateOf("") }
    // Shared with ProjectRowContent, whose delete button only stores the row here.
    val confirmDelete = remember { mutableStateOf<ProjectRow?>(null) }
    val scope = rememberCoroutineScope()

    suspend fun reload() {
        runCatching { parseProjects(app.client.listProjects()) }
            .onSuccess { projects = it; error = null }
            .onFailure { error = "تعذّر تحميل المشاريع — تحقق من الاتصال" }
        loading = false
    }

    fun edit(p: ProjectRow) {
        name = p.name; instructions = p.instructions; editing = p
    }

    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("المشاريع") },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("مشروع جديد") },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = { edit(ProjectRow("", "", "")) },
                containerColor = MaterialTheme.colorScheme.primary,
            )
        },
    ) { pad ->
        if (loading) {
            Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            ) {
                error?.let { item { ErrorText(it) } }
                if (projects.isEmpty() && error == null) {
                    item {
                        Column(
                            Modifier.fillMaxWidth().padding(top = 60.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("لا توجد مشاريع بعد", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        }
                    }
                }
                // Rows are keyed by project id and share one null content type.
                val rows = projects
                items(
                    count = rows.size,
                    key = IndexedKey({ (it as ProjectRow).id }, rows),
                    contentType = IndexedContentType(NullContentType, rows),
                ) { index ->
                    val p = rows[index]
                    RoundCard(
                        Modifier.fillMaxWidth().padding(vertical = 5.dp).clickable { edit(p) },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        ProjectRowContent(p, onOpenProject, confirmDelete)
                    }
                }
                // Bottom space so the floating button does not cover the last project.
                item { Spacer(Modifier.height(80.dp)) }
            }
        }
    }

    // create / edit
    editing?.let { p ->
        val isNew = p.id.isEmpty()
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val n = name.trim(); val ins = instructions.trim(); editing = null
                        scope.launch {
                            runCatching {
                                if (isNew) app.client.createProject(n, ins) else app.client.updateProject(p.id, n, ins)
                            }
                                .onSuccess { reload() }
                                .onFailure { error = if (isNew) "تعذّر إنشاء المشروع" else "تعذّر حفظ المشروع" }
                        }
                    },
                    enabled = name.isNotBlank(),
                ) { Text(if (isNew) "إنشاء" else "حفظ") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("إلغاء") } },
            title = { Text(if (isNew) "مشروع جديد" else "تعديل المشروع") },
            text = {
                Column {
                    TextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("اسم المشروع") },
                    )
                    Spacer(Modifier.height(8.dp))
                    TextField(
                        value = instructions,
                        onValueChange = { instructions = it },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 8,
                        label = { Text("تعليمات المشروع") },
                    )
                }
            },
        )
    }

    // delete confirmation
    confirmDelete.value?.let { p ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = null
                    scope.launch {
                        runCatching { app.client.deleteProject(p.id) }
                            .onSuccess { reload() }
                            .onFailure { error = "تعذّر حذف المشروع" }
                    }
                }) { Text("نعم، احذف") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("إلغاء") } },
            title = { Text("حذف «${p.name}»؟") },
            text = { Text("لا يمكن التراجع عن الحذف.") },
        )
    }
}
