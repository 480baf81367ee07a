package app.galletro.mobile.ui.billing

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.BillingOverview
import app.galletro.mobile.core.model.LedgerRow
import app.galletro.mobile.core.model.TopupRow
import app.galletro.mobile.core.model.parseBillingOverview
import app.galletro.mobile.core.model.parseLedger
import app.galletro.mobile.core.model.parseTopups
import app.galletro.mobile.ui.common.BackNavigationIcon
import app.galletro.mobile.ui.common.ErrorText
import app.galletro.mobile.ui.common.RoundCard
import app.galletro.mobile.ui.common.shortDate

// الفوترة — الخطة والرصيد وسجل الحركات وطلبات الشحن.

internal val METHODS = listOf(
    Method("bank", "حوالة بنكية"),
    Method("wallet", "محفظة إلكترونية"),
    Method("exchange", "مكتب صرافة"),
    Method("cash", "نقدًا"),
)

/**
 * Plan and subscription, wallet balance and month-to-date spend, the top-up request form, the
 * requests with their status, and the wallet ledger. A request stays pending until the owner
 * matches it by hand; nothing here pays.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillingScreen(app: GalletroApp, onBack: () -> Unit, onOpenUsage: () -> Unit) {
    // Plain MutableState objects, because the form and submitTopup read and write the same ones.
    val overview = remember { mutableStateOf<BillingOverview?>(null) }
    val ledger = remember { mutableStateOf<List<LedgerRow>>(emptyList()) }
    val topups = remember { mutableStateOf<List<TopupRow>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val amount = remember { mutableStateOf("") }
    val method = remember { mutableStateOf(METHODS.first().code) }
    val reference = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val form = remember {
        BillingFormContent(scope, app, amount, method, reference, note, sending, sent, overview, ledger, topups, error, loading)
    }

    LaunchedEffect(Unit) { loadBilling(app, overview, ledger, topups, error, loading) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("الفوترة") },
            navigationIcon = { BackNavigationIcon(onBack) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }) { pad ->
        if (loading.value) {
            Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            ) {
                error.value?.let { item { ErrorText(it) } }
                overview.value?.let { o ->
                    item {
                        RoundCard(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                            Text("الخطة", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            Text(o.plan?.nameAr ?: "—", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            o.plan?.let { p ->
                                Text(
                                    "${p.monthlyPrice} ${o.currency} شهريًا · رصيد مشمول ${p.includedCredit} · ${p.rateLimitRpm} طلب/دقيقة",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                                )
                            }
                            o.subscription?.let { s ->
                                Text(
                                    "الاشتراك: ${subscriptionLabel(s.status)} · " +
                                        (if (s.cancelAtPeriodEnd) "ينتهي " else "يتجدّد ") + shortDate(s.currentPeriodEnd),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                            Row(Modifier.fillMaxWidth()) {
                                Column(Modifier.weight(1f)) {
                                    Text("الرصيد", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                    Text("${o.balance} ${o.currency}", fontSize = 16.sp)
                                }
                                Column(Modifier.weight(1f)) {
                                    Text("مصروف هذا الشهر", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                    Text("${o.spent} ${o.currency}", fontSize = 16.sp)
                                }
                            }
                            TextButton(onClick = onOpenUsage) { Text("تفاصيل الاستخدام") }
                        }
                    }
                }
                item { RoundCard(Modifier.fillMaxWidth().padding(vertical = 5.dp)) { form.Content() } }
                if (topups.value.isNotEmpty()) item { SectionTitle("طلبات الشحن") }
                items(topups.value, key = { "topup-" + it.id }) { t ->
                    RoundCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentPadding = PaddingValues(12.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("${t.amount} · ${METHODS.firstOrNull { it.code == t.method }?.label ?: t.method}", fontSize = 14.sp)
                            Text(topupStatusLabel(t.status), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                        }
                        Text(
                            "${t.reference.ifBlank { "بلا مرجع" }} · ${shortDate(t.createdAt)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                        )
                        if (t.decisionNote.isNotBlank()) Text(t.decisionNote, fontSize = 12.sp)
                    }
                }
                item { SectionTitle("سجل الحركات") }
                if (ledger.value.isEmpty()) {
                    item { Text("لا توجد حركات بعد", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
                }
                items(ledger.value, key = { "ledger-" + it.id }) { l ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(l.note.ifBlank { ledgerKindLabel(l.kind) }, fontSize = 14.sp)
                            Text(l.amount, fontSize = 14.sp)
                        }
                        Text(
                            "${ledgerKindLabel(l.kind)} · الرصيد بعدها ${l.balanceAfter} · ${shortDate(l.createdAt)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                        )
                    }
                }
                item { Spacer(Modifier.height(40.dp)) }
            }
        }
    }
}

/**
 * Loads the overview, the ledger and the top-up requests together. A failure keeps what was shown
 * and only sets the error; loading is cleared after both outcomes.
 */
internal suspend fun loadBilling(
    app: GalletroApp,
    overview: MutableState<BillingOverview?>,
    ledger: MutableState<List<LedgerRow>>,
    topups: MutableState<List<TopupRow>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    runCatching {
        Triple(
            parseBillingOverview(app.client.billingOverview()),
            parseLedger(app.client.billingTransactions()),
            parseTopups(app.client.listTopups()),
        )
    }.onSuccess { (o, l, t) ->
        overview.value = o; ledger.value = l; topups.value = t; error.value = null
    }.onFailure { error.value = "تعذّر تحميل الفوترة — تحقق من الاتصال" }
    loading.value = false
}

/**
 * Sends the top-up request with the amount and reference captured at the tap. On success the form
 * is cleared and everything reloads, so the new request appears below as pending, then the
 * confirmation shows; on failure the fields are kept for a retry.
 */
internal suspend fun submitTopup(
    app: GalletroApp,
    amt: String,
    ref: String,
    method: MutableState<String>,
    note: MutableState<String>,
    sent: MutableState<Boolean>,
    amount: MutableState<String>,
    reference: MutableState<String>,
    overview: MutableState<BillingOverview?>,
    ledger: MutableState<List<LedgerRow>>,
    topups: MutableState<List<TopupRow>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    sending: MutableState<Boolean>,
) {
    runCatching { app.client.requestTopup(amt, method.value, ref, note.value.trim()) }
        .onSuccess {
            amount.value = ""; reference.value = ""; note.value = ""
            loadBilling(app, overview, ledger, topups, error, loading)
            // Confirmed after the reload, so the request it points to is already listed below.
            sent.value = true
        }
        .onFailure { error.value = "تعذّر إرسال طلب الشحن — حاول بعد قليل" }
    sending.value = false
}

/** One labelled single-line field of the top-up form. */
@Composable
internal fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/** A selectable payment method, outlined in the primary colour when chosen. */
@Composable
internal fun MethodChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(11.dp),
        color = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
    ) {
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** The send button's text, which says so while a request is in flight. */
@Composable
internal fun SendLabel(sending: MutableState<Boolean>) {
    Text(if (sending.value) "جارٍ الإرسال…" else "إرسال الطلب")
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
}

/** Unknown statuses show the raw value. */
private fun topupStatusLabel(status: String): String = when (status) {
    "pending" -> "قيد المراجعة"
    "approved" -> "مقبول"
    "rejected" -> "مرفوض"
    else -> status
}

private fun subscriptionLabel(status: String): String = when (status) {
    "active" -> "فعّال"
    "trialing" -> "تجريبي"
    "past_due" -> "متأخر الدفع"
    "canceled" -> "ملغى"
    else -> status
}

private fun ledgerKindLabel(kind: String): String = when (kind) {
    "grant" -> "منحة"
    "usage" -> "استهلاك"
    "topup" -> "شحن"
    "refund" -> "استرداد"
    "adjustment" -> "تسوية"
    else -> kind
}
