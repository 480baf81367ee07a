/*
 * Builds the settings screen as one scrolling column of titled cards: updates, appearance, server,
 * voice commands, permissions, device context, privacy, then an unpair button and a footer. The
 * update card is a small state machine: an effect runs the check once, and the button starts a
 * download. These steps write `checking`, `checked`, `update`, `updating`, `updPct` and
 * `updError`, and a `when` picks which branch to draw from them. The appearance chips read and
 * write the application's settings object. The device-context card formats a string map that is
 * read once from the phone. `SectionCard`, `ChoiceChip`, `AccentDot` and `KeyValue` are the shared
 * building blocks for each card and row.
 */
package app.galletro.mobile.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.update.UpdateManager
import app.galletro.mobile.voice.Cmd
import kotlinx.coroutines.launch

/**
 * الإعدادات: تحديثات، مظهر، خادم، أوامر صوتية، صلاحيات، سياق الجهاز، خصوصية، حذف الجهاز.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(app: GalletroApp, onBack: () -> Unit, onOpenPermissions: () -> Unit = {}) {
    // The scope is tied to this composition, so a download or unpair started from a click is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // سياق الجهاز يُقرأ مرة واحدة من الهاتف.
    val deviceCtx = remember { app.phone.deviceContext() }
    val context = LocalContext.current
    // `runCatching` absorbs a failed package lookup, and the elvis also covers a null
    // `versionName`, so both cases show a dash. With no keys, `remember` computes this once for as
    // long as the screen stays composed.
    val installedVersion = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "—"
    }
    // Stays null until a check returns an offer; a non-null value selects the offer branch of the
    // card.
    var update by remember { mutableStateOf<UpdateManager.AvailableUpdate?>(null) }
    // Starts true, so the first frame shows the "checking" text before the effect has had a chance
    // to run.
    var checking by remember { mutableStateOf(true) }
    // Separates "no update offered" (true) from "check failed" (false) once `update` is still
    // null.
    var checked by remember { mutableStateOf(false) }
    // While true, the progress branch replaces the button, so a second download cannot be started
    // from this card.
    var updating by remember { mutableStateOf(false) }
    // Written by the download callback; the text and the bar both read it on each recomposition.
    var updPct by remember { mutableIntStateOf(0) }
    // Null hides the error line; it is cleared at the start of every attempt and set only on
    // failure.
    var updError by remember { mutableStateOf<String?>(null) }
    // Runs once when the screen enters composition. A null result from check() means no update is
    // offered, and the card falls through to the up-to-date branch; a failed check leaves checked
    // false, so the card says the check could not be made.
    LaunchedEffect(Unit) {
        // `checking = false` sits outside `runCatching`, so it runs on success and on failure
        // alike.
        runCatching { app.updates.check() }.onSuccess { update = it; checked = true }
        checking = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("الإعدادات") },
                navigationIcon = { IconButton(onClick = onBack) { Text("‹", fontSize = 26.sp) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // التحديثات
            SectionCard("التحديثات") {
                // `update` is a delegated property and cannot be smart-cast, so this local copy
                // lets the branch below use `u.versionName` and pass `u` without null checks.
                val u = update
                // Branch order matters: `updating` is tested before `u != null`, because `u` stays
                // non-null during a download and the button would otherwise reappear.
                when {
                    checking -> Text("يتم التحقق…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    updating -> {
                        // A percentage is shown only for 1–99. For example, 0 or 100 gives the
                        // plain text, and 42 gives "… 42%".
                        Text(
                            if (updPct in 1..99) "يُحمّل التحديث… $updPct%" else "يُحمّل التحديث…",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        // The lambda divides by 100, so `updPct` 37 draws the bar at 0.37 and 0
                        // draws it empty.
                        LinearProgressIndicator(
                            progress = { updPct / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    u != null -> {
                        Text(
                            "يتوفر تحديث: $installedVersion ← ${u.versionName}",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                        )
                        // Explanatory text only; the actual download and install steps happen
                        // inside `downloadAndInstall`.
                        Text(
                            "يُحمّل APK المُبنى في GitHub Actions (SHA-256) ويُسلّم لمثبّت الحزم — يطلب تأكيدك المعتاد.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            lineHeight = 19.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        Button(
                            onClick = {
                                updating = true
                                updError = null
                                scope.launch {
                                    // Any exception from download or install is caught here. It
                                    // puts the card back in the button state with updError set, so
                                    // the user can retry; after a hand-off to the installer the
                                    // button comes back too, in case the prompt was cancelled.
                                    runCatching {
                                        // Each value the callback reports replaces `updPct`, which
                                        // redraws the percentage text and the bar.
                                        app.updates.downloadAndInstall(u) { pct -> updPct = pct }
                                    }.onFailure {
                                        updError = "تعذر تثبيت التحديث: ${it.message}"
                                    }
                                    // Runs after both success and failure; `u` is still set, so
                                    // the card returns to the button, with the error shown if one
                                    // was recorded.
                                    updating = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                            ),
                        ) { Text("تحميل وتثبيت ${u.versionName}") }
                        // The error line lives inside the offer branch, so it is visible only
                        // while an update is on offer.
                        updError?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.error,
                                fontWeight = FontWeight.Bold,
                                fontSize = 12.sp,
                                lineHeight = 19.sp,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("تفاصيل التحديث ←", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                    }
                    else -> {
                        // `checked` is true only when `check()` returned without throwing, so
                        // false here means the check itself failed.
                        Text(
                            if (checked) {
                                "هاتفك محدّث: $installedVersion (لا يوجد تحديث جديد)."
                            } else {
                                "الإصدار المثبّت: $installedVersion — تعذر فحص التحديثات حاليًا."
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // المظهر
            SectionCard("المظهر") {
                // This cast throws if the application object is not a GalletroApp.
                val settings = (context.applicationContext as GalletroApp).settings
                // The chip rows below compare each entry with the current setting and call the
                // matching setter on click.
                Text("قياس الخط", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                FlowRow(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every `TextScale` entry becomes a chip, and the one equal to
                    // `settings.textScale` is drawn as selected.
                    TextScale.values().forEach { s ->
                        ChoiceChip(s.label, settings.textScale == s) { settings.setTextScale(s) }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text("نظام الألوان", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                FlowRow(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Same pattern for `Palette`: one chip per entry, selected when it equals
                    // `settings.palette`.
                    Palette.values().forEach { p ->
                        ChoiceChip(p.label, settings.palette == p) { settings.setPalette(p) }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text("لون التمييز", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A plain `Row`, unlike the chip rows, so the accent dots never wrap; each dot
                    // is filled with `a.color()`.
                    Accent.values().forEach { a ->
                        AccentDot(a.color(), settings.accent == a) { settings.setAccent(a) }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // الخادم
            SectionCard("الخادم") {
                // Connection values are read during composition and shown as they stand at that
                // moment.
                val c = app.connection
                // A null `url` is shown as a dash.
                KeyValue("العقدة", c.url ?: "—")
                KeyValue("اسم الجهاز", app.phone.deviceName)
                KeyValue("المزوّد", androidProviderLabel(c.provider))
                // The status is shown by its enum constant name, untranslated.
                KeyValue("الحالة", c.status.name)
                KeyValue("Device ID", app.phone.deviceId)
            }
            Spacer(Modifier.height(12.dp))

            // الأوامر الصوتية
            SectionCard("أوامر GALLETRO الصوتية") {
                // Each row below substitutes one word for `%s`. For example, with a prefix `P`,
                // "logout" becomes "P logout".
                val fmt = "${Cmd.PREFIX} %s"
                KeyValue("تسجيل الخروج", String.format(fmt, "logout"))
                KeyValue("إعادة الاتصال", String.format(fmt, "reconnect"))
                KeyValue("حالة الاتصال", String.format(fmt, "status"))
                KeyValue("الإعدادات والأقسام", String.format(fmt, "devices"))
                KeyValue("المحادثة", String.format(fmt, "chat"))
            }
            Spacer(Modifier.height(12.dp))

            // صلاحيات الأندرويد
            SectionCard("صلاحيات الجهاز") {
                Button(onClick = onOpenPermissions) { Text("راجع وامنح الصلاحيات") }
            }
            Spacer(Modifier.height(12.dp))

            // سياق الجهاز
            SectionCard("ذكاء الهاتف — سياق الجهاز") {
                // `deviceCtx` holds string values keyed by name, and any missing key falls back to
                // a dash. A battery value "80" becomes "80٪".
                val battery = deviceCtx["battery"]?.let { "$it٪" } ?: "—"
                // For example, free "12" and total "64" give "12 / 64 GB"; a missing side shows a
                // dash in its place.
                val storage = buildString {
                    append(deviceCtx["storageFreeGb"] ?: "—")
                    append(" / ")
                    append(deviceCtx["storageTotalGb"] ?: "—")
                    append(" GB")
                }
                // Only the exact string "true" counts as charging; any other value, or no value,
                // shows the plain level.
                KeyValue("البطارية", if (deviceCtx["charging"] == "true") "$battery — يشحن" else battery)
                KeyValue("التخزين الحر", storage)
                KeyValue("الساعة", deviceCtx["clock"] ?: "—")
                // Any network value other than these four, or none, shows a dash.
                val net = when (deviceCtx["network"]) {
                    "wifi" -> "واي فاي"
                    "cellular" -> "بيانات الجوال"
                    "ethernet" -> "إيثرنت"
                    "offline" -> "بلا اتصال بالشبكة"
                    else -> "—"
                }
                // The limited-plan note is added only when the value is exactly "true".
                val noPlan = deviceCtx["cellularExpensive"] == "true"
                KeyValue("الشبكة", if (noPlan) "$net — اتصال محدود (لا باقة)" else net)
                KeyValue("يعمل الآن", if (deviceCtx["galletroForeground"] == "true") "داخل GALLETRO" else "خارج GALLETRO")
                val model = deviceCtx["deviceModel"]
                // A null or blank model leaves only the `appVersionLabel()` text; otherwise the
                // model comes first.
                KeyValue("الجهاز", if (model.isNullOrBlank()) appVersionLabel() else "$model — ${appVersionLabel()}")
            }
            Spacer(Modifier.height(12.dp))

            // الخصوصية
            SectionCard("الخصوصية") {
                Text(
                    "الردود تُصاغ بذكاء هاتفك المحلي ولا تغادره. لا تُرسل إلا أطر مهمتك الصغيرة إلى عقدة GALLETRO التي تملكها. لا تتبّع ولا تحليلات ولا إعلانات.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            }
            Spacer(Modifier.height(20.dp))
            // `onBack` runs only after `unpair()` returns normally in the coroutine, so navigation
            // waits for the unpair to finish.
            OutlinedButton(onClick = { scope.launch { app.unpair(); onBack() } }, modifier = Modifier.fillMaxWidth()) {
                Text("حذف هذا الجهاز من GALLETRO")
            }
            Spacer(Modifier.height(16.dp))
            // Reuses `installedVersion`, so the footer shows a dash whenever the package lookup
            // failed.
            Text("GALLETRO Android $installedVersion — القسم 29", modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Spacer(Modifier.height(6.dp))
            Text(
                "تطوير مؤسسة الأفق — ملكية فردية مستقلة، غير خاضعة لأي جهة حكومية أو سياسية. المنصّة مؤمّنة والاتصالات مشفّرة.",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

@Composable
private fun SectionCard(title: String, content: @Composable () -> Unit) {
    // Gives every section the same full-width rounded card, with the title in the primary colour
    // above the content.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // The content is called inside this `Column`, so the caller's children stack
            // vertically below the title.
            content()
        }
    }
}

@Composable
internal fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip uses primary/onPrimary, and an unselected one uses
    // surfaceVariant/onSurfaceVariant.
    val bg = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val fg = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) { Text(label, color = fg, fontSize = 13.sp) }
}

@Composable
internal fun AccentDot(color: Color, selected: Boolean, onClick: () -> Unit) {
    // Clipping to a circle before the border and fill keeps both round. The border modifier draws
    // over the fill, so a selected dot shows a 3 dp ring inside its 36 dp circle.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .then(if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.onBackground, CircleShape) else Modifier)
            .background(color)
            .clickable(onClick = onClick),
    )
}

@Composable
internal fun KeyValue(key: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The key takes all remaining width through `weight(1f)`, which pushes the value, sized to
        // its content, to the row's end.
        Text(modifier = Modifier.weight(1f), text = key, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Text(text = value, fontSize = 13.sp)
    }
}
