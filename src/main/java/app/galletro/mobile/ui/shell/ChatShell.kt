/*
 * Builds the signed-in chat screen: a modal drawer that lists the user's conversations, grouped
 * and searchable, next to a ChatScreen showing either the selected conversation or a fresh one. On
 * entry a one-time effect loads the user, then the feature catalog, then the conversation list;
 * every later list refresh goes through reload, which sorts pinned rows first. Pin, rename and
 * delete change the in-memory list at once through optimistic and put the earlier list back if the
 * server call fails. The state current picks which chat ChatScreen shows, and session re-keys it
 * so a fresh start remounts it empty; gated drawer entries open either their own screen or a
 * planned-feature page.
 */
package app.galletro.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.ConversationRow
import app.galletro.mobile.core.model.FeatureState
import app.galletro.mobile.core.model.UserInfo
import app.galletro.mobile.core.model.parseConversations
import app.galletro.mobile.core.model.parseUser
import app.galletro.mobile.ui.call.CallScreen
import app.galletro.mobile.ui.chat.ChatScreen
import app.galletro.mobile.ui.common.FeatureBadge

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The main authenticated screen: a modal history drawer over the chat.
 * [current] null means a fresh (unsaved) chat.
 */
@Composable
fun ChatShell(
    app: GalletroApp,
    onOpenSettings: () -> Unit,
    onOpenPermissions: () -> Unit,
    onOpenStudio: () -> Unit,
    onOpenCall: () -> Unit,
    onOpenConnectors: () -> Unit = {},
    onOpenProjects: () -> Unit = {},
    onOpenArtifacts: () -> Unit = {},
    onOpenBilling: () -> Unit = {},
    onOpenUsage: () -> Unit = {},
    onOpenKeys: () -> Unit = {},
    onOpenSupport: () -> Unit = {},
    onOpenDevChannel: () -> Unit = {},
    onOpenStudioConsole: () -> Unit = {},
    onOpenPlanned: (featureKey: String, title: String) -> Unit = { _, _ -> },
    /** Consume-once project signal, cleared once a new conversation is persisted. */
    pendingProject: MutableState<String?>? = null,
    onLoggedOut: () -> Unit,
) {
    // Scope tied to this composition; it drives drawer open and close animations and the reload
    // after a chat is persisted.
    val scope = rememberCoroutineScope()
    // The list as last loaded or locally edited; it is always replaced whole, never mutated, so
    // the remember blocks keyed on it recompute.
    var conversations by remember { mutableStateOf(listOf<ConversationRow>()) }
    // Id of the conversation shown in ChatScreen and highlighted in the drawer; kept with plain
    // remember, so unlike session it is not restored when the screen is recreated.
    var current by remember { mutableStateOf<String?>(null) }
    // Bumped on every fresh start; re-keys ChatScreen so it remounts empty. Saved with the route,
    // so the chat's saved draft finds its key again on return.
    var session by rememberSaveable { mutableStateOf(0) }
    // Stays null if loading the user fails while a session still exists; the drawer then shows no
    // name row.
    var user by remember { mutableStateOf<UserInfo?>(null) }
    val displayName = user?.displayName
    // Raw search text; it is trimmed only when filtering, so the field keeps exactly what was
    // typed.
    var search by remember { mutableStateOf("") }
    // Set only by a failed optimistic action, with that action's failMsg.
    var error by remember { mutableStateOf<String?>(null) }
    // Row whose rename dialog is open, or null when there is none; renameText holds the edited
    // title and is seeded from the row's title when the dialog opens.
    var renaming by remember { mutableStateOf<ConversationRow?>(null) }
    var renameText by remember { mutableStateOf("") }
    // True while CallScreen is drawn over the chat.
    var assistOpen by remember { mutableStateOf(false) }

    // Starts closed; ChatScreen's menu callback opens it and each drawer action closes it before
    // navigating.
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Load the user (logging out if the session is gone), the feature
    // catalog, then the conversation list.
    LaunchedEffect(Unit) {
        // A failed user load is fatal only if the client has no session left; otherwise loading
        // goes on with user still null.
        runCatching { user = parseUser(app.client.me()) }
            .onFailure {
                if (!app.client.hasSession()) {
                    onLoggedOut()
                    // Returns before the catalog and list loads, since the screen is leaving for
                    // login.
                    return@LaunchedEffect
                }
            }
        // A failed catalog load is ignored; comingSoon is still asked on each gated click later.
        runCatching { app.features.ensureLoaded() }
        // Runs last, so the list appears only after the user and catalog steps finish; if it fails
        // on this first load the list stays empty.
        reload(app, onConversations = { conversations = it })
    }

    // Drops the current chat and remounts ChatScreen.
    fun startFresh() {
        // Clearing current makes ChatScreen open with no chat id; bumping session alone would
        // remount it on the old chat.
        current = null
        session++
    }

    // Closes the drawer, then opens the feature or its "coming soon" page.
    fun gated(key: String, label: String, open: () -> Unit): () -> Unit = {
        scope.launch { drawerState.close() }
        if (app.features.comingSoon(key)) onOpenPlanned(key, label) else open()
    }

    // Recomputed only when the list or search text changes; a search of only spaces counts as
    // empty and shows every row, otherwise a row matches when its title contains the trimmed text
    // ignoring case, so "Plan" matches "trip planning".
    val filtered = remember(conversations, search) {
        if (search.trim().isEmpty()) conversations
        else conversations.filter { it.title.contains(search.trim(), ignoreCase = true) }
    }

    // Pinned first, then bucketed by updatedAt recency.
    val groups = remember(filtered) { groupByRecency(filtered) }

    // The drawer content holds navigation and history; the trailing lambda is the chat area under
    // it.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                drawerContainerColor = MaterialTheme.colorScheme.surface,
                drawerShape = RoundedCornerShape(0.dp),
            ) {
                // Fixed rows sit above and below a weighted LazyColumn, so the history list takes
                // the remaining height and scrolls on its own.
                Column(Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 12.dp)) {
                    // The new-chat entry is not gated; one click closes the drawer and resets to a
                    // fresh chat.
                    DrawerRow(
                        icon = { Icon(Icons.Default.Add, contentDescription = null) },
                        label = "محادثة جديدة",
                        emphasized = true,
                        onClick = {
                            scope.launch { drawerState.close() }
                            startFresh()
                        },
                    )
                    // Each keystroke updates search, which re-filters and re-groups the list
                    // through the remember blocks above.
                    TextField(
                        value = search,
                        onValueChange = { search = it },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        placeholder = { Text("بحث في المحادثات") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        singleLine = true,
                    )
                    // gated checks comingSoon when the row is clicked, not when it is composed, so
                    // a catalog that finishes loading later still changes where the click goes;
                    // the same key feeds the check and the planned page.
                    DrawerRow(
                        icon = { Icon(Icons.Default.Star, contentDescription = null) },
                        label = "المشاريع",
                        onClick = gated(FEATURE_PROJECTS, "المشاريع", onOpenProjects),
                    )
                    DrawerRow(
                        icon = { Icon(Icons.Default.Create, contentDescription = null) },
                        label = "المخرجات",
                        onClick = gated(FEATURE_ARTIFACTS, "المخرجات", onOpenArtifacts),
                    )
                    DrawerRow(
                        icon = { Icon(Icons.Default.Edit, contentDescription = null) },
                        label = "الاستوديو",
                        onClick = gated(FEATURE_STUDIO, "الاستوديو", onOpenStudio),
                    )
                    DrawerRow(
                        icon = { Icon(Icons.Default.Share, contentDescription = null) },
                        label = "الموصلات",
                        onClick = gated(FEATURE_CONNECTORS, "الموصلات", onOpenConnectors),
                    )
                    DrawerRow(
                        icon = { Icon(Icons.Default.ShoppingCart, contentDescription = null) },
                        label = "الفوترة",
                        onClick = gated(FEATURE_BILLING, "الفوترة", onOpenBilling),
                    )
                    DrawerRow(
                        icon = { Icon(Icons.Default.Info, contentDescription = null) },
                        label = "الاستخدام",
                        onClick = gated(FEATURE_USAGE, "الاستخدام", onOpenUsage),
                    )
                    DrawerRow(
                        icon = { Icon(Icons.Default.Lock, contentDescription = null) },
                        label = "مفاتيح API",
                        onClick = gated(FEATURE_KEYS, "مفاتيح API", onOpenKeys),
                    )
                    DrawerRow(
                        icon = { Icon(Icons.Default.Email, contentDescription = null) },
                        label = "الدعم",
                        onClick = gated(FEATURE_SUPPORT, "الدعم", onOpenSupport),
                    )
                    // Appears only after a pin, rename or delete call has failed.
                    error?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 13.sp,
                        )
                    }
                    // weight(1f) makes the list fill the space left between the fixed rows above
                    // and below it.
                    LazyColumn(Modifier.weight(1f)) {
                        // Each group adds a header item followed by its rows, in the order
                        // groupByRecency built them.
                        groups.forEach { (label, rows) ->
                            item {
                                Text(
                                    label,
                                    modifier = Modifier.padding(start = 12.dp, top = 12.dp, bottom = 4.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                )
                            }
                            // A row is highlighted when its id equals current; deleting the open
                            // conversation also resets to a fresh chat inside update, before the
                            // server answers.
                            items(rows) { row ->
                                ConversationRowItem(
                                    row = row,
                                    selected = row.id == current,
                                    onOpen = {
                                        current = row.id
                                        scope.launch { drawerState.close() }
                                    },
                                    onPin = {
                                        optimistic(
                                            previous = conversations,
                                            onConversations = { conversations = it },
                                            onError = { error = it },
                                            update = {
                                                conversations = conversations.map {
                                                    // Flips using the row captured when the list was
                                                    // drawn, and the server call sends the same value,
                                                    // so the local and requested states agree.
                                                    if (it.id == row.id) it.copy(pinned = !row.pinned) else it
                                                }
                                            },
                                            call = { app.client.pinConversation(row.id, !row.pinned) },
                                            failMsg = "تعذّر تثبيت المحادثة",
                                        )
                                    },
                                    onRename = {
                                        renameText = row.title
                                        renaming = row
                                    },
                                    onDelete = {
                                        optimistic(
                                            previous = conversations,
                                            onConversations = { conversations = it },
                                            onError = { error = it },
                                            update = {
                                                conversations = conversations.filterNot { it.id == row.id }
                                                if (current == row.id) startFresh()
                                            },
                                            call = { app.client.deleteConversation(row.id) },
                                            failMsg = "تعذّر حذف المحادثة",
                                        )
                                    },
                                )
                            }
                        }
                        // Tests filtered, so the empty text shows both when there are no
                        // conversations and when the search matches none.
                        if (filtered.isEmpty()) {
                            item {
                                Text(
                                    "لا توجد محادثات",
                                    modifier = Modifier.padding(12.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                    // This row and the ones below call their screens directly, without the
                    // comingSoon check the gated rows use.
                    DrawerRow(
                        icon = { Icon(Icons.Default.Build, contentDescription = null) },
                        label = "وحدة تحكم الاستوديو",
                        onClick = {
                            scope.launch { drawerState.close() }
                            onOpenStudioConsole()
                        },
                    )
                    DrawerRow(
                        icon = { Icon(Icons.Default.Notifications, contentDescription = null) },
                        label = "قناة المطورين",
                        onClick = {
                            scope.launch { drawerState.close() }
                            onOpenDevChannel()
                        },
                    )
                    // The name row shows only once the user has loaded.
                    displayName?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                    DrawerRow(
                        icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                        label = "الإعدادات",
                        onClick = {
                            scope.launch { drawerState.close() }
                            onOpenSettings()
                        },
                    )
                }
            }
        },
    ) {
        // Box lets CallScreen, when open, draw over the chat screen.
        Box(Modifier.fillMaxSize()) {
            // Keyed on `session` so a fresh start always remounts ChatScreen.
            key(session) {
                // ChatScreen reports the new id through onPersisted once a fresh chat is saved;
                // its onNewChat goes through startFresh, just as the drawer entry does.
                ChatScreen(
                    app = app,
                    chatId = current,
                    onMenu = { scope.launch { drawerState.open() } },
                    onNewChat = { startFresh() },
                    onOpenPermissions = onOpenPermissions,
                    onCall = { assistOpen = true },
                    onPersisted = { id ->
                        // Only the fresh chat (no id yet) takes the picked project; an existing
                        // conversation is never moved by the pick.
                        val fresh = current == null
                        current = id
                        scope.launch {
                            // The project signal is cleared only after the chat gets an id, so a
                            // fresh chat started earlier still sees it. The new chat moves into the
                            // project picked on the projects screen first.
                            if (fresh) pendingProject?.value?.let { project ->
                                runCatching { app.client.moveConversation(id, project) }
                                // Cleared whether or not the move succeeded, so one pick applies
                                // to at most one new chat.
                                pendingProject?.value = null
                            }
                            // Reloads after the move attempt so the new chat shows in the drawer;
                            // this also runs when no project was pending.
                            reload(app, onConversations = { conversations = it })
                        }
                    },
                )
            }
            if (assistOpen) {
                // Closing hides the overlay first, then checks the session.
                CallScreen(app = app, onClose = {
                    assistOpen = false
                    // A call that signed out (the logout command) leaves for login, as the load does.
                    if (!app.client.hasSession()) onLoggedOut()
                })
            }
        }
    }

    // Shown while renaming is set; dismissing or cancelling only clears renaming and leaves the
    // list as it is.
    renaming?.let { row ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("إعادة التسمية") },
            text = {
                TextField(value = renameText, onValueChange = { renameText = it }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = {
                    val title = renameText.trim()
                    renaming = null
                    if (title.isNotEmpty() && title != row.title) {
                        // Runs only for a non-blank title that differs from the current one; for
                        // example "  Notes " is trimmed to "Notes", and if the row is already
                        // titled "Notes" no call is made.
                        optimistic(
                            previous = conversations,
                            onConversations = { conversations = it },
                            onError = { error = it },
                            update = {
                                conversations = conversations.map {
                                    if (it.id == row.id) it.copy(title = title) else it
                                }
                            },
                            call = { app.client.renameConversation(row.id, title) },
                            failMsg = "تعذّرت إعادة التسمية",
                        )
                    }
                }) { Text("حفظ") }
            },
            dismissButton = {
                TextButton(onClick = { renaming = null }) { Text("إلغاء") }
            },
        )
    }
}

/** Pinned first, then most recently updated. */
internal fun sortConversations(list: List<ConversationRow>): List<ConversationRow> = list.sortedWith(
    compareByDescending<ConversationRow> { it.pinned }
        .thenByDescending { it.updatedAt ?: "" },
)

/**
 * Fetches the list from the server and hands it on sorted; a failure in the call or the parse is
 * dropped, so the caller's list stays as it was.
 */
private suspend fun reload(app: GalletroApp, onConversations: (List<ConversationRow>) -> Unit) {
    // Parsing sits inside runCatching too, so a malformed response counts as a failure like a
    // network error.
    runCatching { parseConversations(app.client.listConversations()) }
        .onSuccess { onConversations(sortConversations(it)) }
}

/**
 * Applies update on the calling thread, then sends call on a new IO-dispatched scope that is not
 * tied to the composition, so the request keeps going if the screen leaves. previous must be
 * captured before update runs; on failure it is written back whole, replacing any other change
 * made to the list in between.
 */
private fun optimistic(
    previous: List<ConversationRow>,
    onConversations: (List<ConversationRow>) -> Unit,
    onError: (String?) -> Unit,
    update: () -> Unit,
    call: suspend () -> Unit,
    failMsg: String,
) {
    // Apply locally first; on failure restore the previous list and show failMsg.
    val scope = CoroutineScope(Dispatchers.IO)
    // Runs before the request starts, so the UI changes without waiting for the server.
    update()
    // launch returns at once; call runs later on an IO thread.
    scope.launch {
        // Success does nothing more; the local change stands without a reload.
        runCatching { call() }.onFailure {
            // For example, a failed delete of one of five rows puts all five back.
            onConversations(previous)
            onError(failMsg)
        }
    }
}

/** [optimistic] for the drawer's action classes, which hold their state in [MutableState]s. */
internal fun optimisticUpdate(
    conversations: MutableState<List<ConversationRow>>,
    error: MutableState<String?>,
    optimistic: () -> Unit,
    request: suspend () -> Unit,
    fallbackMessage: String,
) = optimistic(conversations.value, { conversations.value = it }, { error.value = it }, optimistic, request, fallbackMessage)

/** Splits rows into pinned, today, yesterday, last 7 days and older by updatedAt. */
private fun groupByRecency(rows: List<ConversationRow>): List<Pair<String, List<ConversationRow>>> {
    // An empty input gives no groups at all, leaving the caller's empty-state item as the only
    // entry.
    if (rows.isEmpty()) return emptyList()
    // One clock reading is shared by all rows, so they are measured against the same instant.
    val now = System.currentTimeMillis()
    // Milliseconds in 24 hours; ages are whole 24-hour periods before now, not calendar days.
    val day = 86_400_000L
    // Integer division truncates: 23 hours old gives 0 (today), 30 hours gives 1 (yesterday),
    // seven days and one hour gives 7 (older).
    fun ageDays(row: ConversationRow): Long {
        // A missing timestamp counts as oldest possible and lands in the older group.
        val t = row.updatedAt ?: return Long.MAX_VALUE
        // Tries an ISO instant with an offset first, then a local date-time read in the device's
        // zone; if both fail the row also counts as older. A timestamp after now gives a negative
        // age and so falls into today.
        return runCatching { Instant.parse(t).toEpochMilli() }
            .recoverCatching { LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
            .getOrNull()?.let { (now - it) / day } ?: Long.MAX_VALUE
    }
    // Pinned rows skip the age buckets entirely and keep their incoming order.
    val pinned = rows.filter { it.pinned }
    // Only unpinned rows are bucketed; ageDays is recomputed in each of the four filters below.
    val rest = rows.filterNot { it.pinned }
    // buildList fixes the group order: pinned, today, yesterday, last seven days, older.
    return buildList {
        if (pinned.isNotEmpty()) add("مثبّتة" to pinned)
        // The four ranges cover every long value without overlap, so each unpinned row lands in
        // exactly one group.
        val today = rest.filter { ageDays(it) < 1 }
        val yesterday = rest.filter { ageDays(it) in 1L until 2L }
        val week = rest.filter { ageDays(it) in 2L until 7L }
        val older = rest.filter { ageDays(it) >= 7L }
        // Empty buckets are left out, so no header appears without rows under it.
        if (today.isNotEmpty()) add("اليوم" to today)
        if (yesterday.isNotEmpty()) add("أمس" to yesterday)
        if (week.isNotEmpty()) add("آخر ٧ أيام" to week)
        if (older.isNotEmpty()) add("أقدم" to older)
    }
}

/**
 * A transparent clickable surface spanning the drawer width; emphasized only switches the label to
 * the stronger onSurface color.
 */
@Composable
private fun DrawerRow(
    icon: @Composable () -> Unit,
    label: String,
    feature: FeatureState? = null,
    emphasized: Boolean = false,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.Transparent,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon, a fixed gap, then a label that takes the free width, which pushes the
            // badge to the row's end.
            icon()
            Spacer(Modifier.width(12.dp))
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = if (emphasized) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            // Every DrawerRow call in this file leaves feature at null.
            FeatureBadge(feature)
        }
    }
}

/**
 * Each row holds its own menu and delete-confirmation state; deleting takes two steps, menu item
 * then dialog, before onDelete runs.
 */
@Composable
private fun ConversationRowItem(
    row: ConversationRow,
    selected: Boolean,
    onOpen: () -> Unit,
    onPin: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // Whether this row's dropdown is expanded.
    var menu by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Tapping anywhere but the menu button opens the conversation; selection only changes the
    // background.
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
        shape = shape,
        color = if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
    ) {
        Row(
            Modifier.padding(start = 12.dp, top = 8.dp, end = 2.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pinned rows get a pin prefix; the title is cut to one line so the menu button keeps
            // its place.
            Text(
                (if (row.pinned) "📌 " else "") + row.title,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                maxLines = 1,
            )
            // The Box anchors the dropdown to the menu button.
            Box {
                IconButton(onClick = { menu = true }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Each menu item closes the menu before calling its action.
                    DropdownMenuItem(
                        text = { Text(if (row.pinned) "إلغاء التثبيت" else "تثبيت") },
                        onClick = {
                            menu = false
                            onPin()
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("إعادة التسمية") },
                        onClick = {
                            menu = false
                            onRename()
                        },
                    )
                    // Delete only opens the confirmation dialog; onDelete runs once it is
                    // confirmed.
                    DropdownMenuItem(
                        text = { Text("حذف") },
                        onClick = {
                            menu = false
                            confirmDelete = true
                        },
                    )
                }
            }
        }
    }
    if (confirmDelete) {
        // Quotes the row title in the message; cancelling or dismissing leaves the row untouched.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("حذف المحادثة؟") },
            text = { Text("«" + row.title + "» تُحذف نهائيًا.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDelete()
                }) { Text("حذف") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("إلغاء") }
            },
        )
    }
}

/**
 * Keys for the gated drawer rows; gated passes each one both to comingSoon and to onOpenPlanned.
 */
private const val FEATURE_PROJECTS = "projects"
private const val FEATURE_ARTIFACTS = "artifacts"
private const val FEATURE_STUDIO = "studio"
private const val FEATURE_CONNECTORS = "connectors"
private const val FEATURE_BILLING = "billing"
private const val FEATURE_USAGE = "usage"
private const val FEATURE_KEYS = "api_keys"
private const val FEATURE_SUPPORT = "support"
