/*
 * Renders a balance top-up request form whose values all live in MutableState holders owned by the
 * caller. The user types an amount, picks a payment method from chips, and may add a reference and
 * a note. The send button snapshots the trimmed amount and reference, sets the sending flags, and
 * launches submitTopup in the supplied scope. It hands submitTopup the same state holders,
 * including overview, ledger, topups, error and loading. A confirmation line appears while sent is
 * true.
 */
package app.galletro.mobile.ui.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.BillingOverview
import app.galletro.mobile.core.model.LedgerRow
import app.galletro.mobile.core.model.TopupRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class keeps no state of its own, so every value read during composition comes from the
 * caller's holders, and a new instance reuses them.
 */
internal class BillingFormContent(
    private val scope: CoroutineScope,
    private val app: GalletroApp,
    private val amount: MutableState<String>,
    private val method: MutableState<String>,
    private val reference: MutableState<String>,
    private val note: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val sent: MutableState<Boolean>,
    private val overview: MutableState<BillingOverview?>,
    private val ledger: MutableState<List<LedgerRow>>,
    private val topups: MutableState<List<TopupRow>>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Text("طلب شحن رصيد", fontSize = 15.sp)
        Spacer(Modifier.height(6.dp))
        Text(
            "هذا **طلب** لا دفع: ترسل المبلغ بالطريقة التي تختارها ثم تسجّل رقم الحوالة هنا، ويُضاف الرصيد بعد أن يطابقه المالك يدويًا. ما راح تشوف الرصيد يزيد باللحظة.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(12.dp))
        Field(
            value = amount.value,
            onValueChange = { amount.value = it.filter { c -> c.isDigit() || c == '.' } },
            label = "المبلغ (مثال: 25)",
            keyboardType = KeyboardType.Decimal,
        )
        Spacer(Modifier.height(10.dp))
        Text("طريقة الدفع", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // Splits the methods into pairs, giving two chips per row. With an odd count, the last row
        // holds a single chip, and its weight(1f) makes it take the whole row width.
        METHODS.chunked(2).forEach { pair ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                pair.forEach { mtd ->
                    MethodChip(
                        label = mtd.label,
                        selected = method.value == mtd.code,
                        onClick = { method.value = mtd.code },
                        modifier = Modifier.weight(1f).padding(end = 6.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Field(
            value = reference.value,
            onValueChange = { reference.value = it },
            label = if (method.value == "cash") "رقم الإيصال (اختياري للنقد)" else "رقم الحوالة / المرجع",
        )
        Spacer(Modifier.height(8.dp))
        Field(
            value = note.value,
            onValueChange = { note.value = it },
            label = "ملاحظة للمالك (اختياري)",
        )
        Spacer(Modifier.height(12.dp))
        // Sending requires no request in flight and an amount that parses above zero. For example,
        // "" or "0" gives 0.0 and is refused. It also requires either cash or a non-blank
        // reference.
        val canSend = !sending.value &&
            (amount.value.trim().toDoubleOrNull() ?: 0.0) > 0.0 &&
            (method.value == "cash" || reference.value.isNotBlank())
        Button(
            onClick = {
                val amt = amount.value.trim()
                val ref = reference.value.trim()
                sending.value = true
                sent.value = false
                scope.launch {
                    submitTopup(
                        app = app,
                        amt = amt,
                        ref = ref,
                        method = method,
                        note = note,
                        sent = sent,
                        amount = amount,
                        reference = reference,
                        overview = overview,
                        ledger = ledger,
                        topups = topups,
                        error = error,
                        loading = loading,
                        sending = sending,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSend,
        ) { SendLabel(sending) }

        // Stays visible until something sets sent back to false, such as the next press of the
        // button.
        if (sent.value) {
            Spacer(Modifier.height(8.dp))
            Text(
                "وصل الطلب وصار «قيد المراجعة». تشوف حالته بالأسفل.",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
            )
        }
    }
}
