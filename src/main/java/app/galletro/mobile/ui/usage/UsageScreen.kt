/*
 * Loads the account's usage summary once and renders it as a spinner, an error line, or a set of
 * list items. A single LaunchedEffect calls app.client.usageSummary(), parses the reply and writes
 * to three remembered states: summary, loading and error. The Scaffold body reads only those
 * states. While loading is true only a centred progress indicator shows. Afterwards a LazyColumn
 * shows an optional error item, then, if a summary exists, a totals card, a horizontally scrolling
 * daily bar chart and one row per model.
 */
package app.galletro.mobile.ui.usage

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.UsageSummary
import app.galletro.mobile.core.model.parseUsageSummary
import app.galletro.mobile.ui.common.BackNavigationIcon
import app.galletro.mobile.ui.common.ErrorText
import app.galletro.mobile.ui.common.RoundCard
import app.galletro.mobile.ui.common.shortDay

/**
 * The last 30 days of usage: total requests and cost, requests per day as a bar chart, and the
 * per-model breakdown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsageScreen(app: GalletroApp, onBack: () -> Unit) {
    // Stays null until a reply parses. On failure it stays null, so every summary item is skipped
    // and only the error item renders.
    var summary by remember { mutableStateOf<UsageSummary?>(null) }
    // Starts true so the first frame shows only the spinner. It is cleared once, after the fetch
    // has either succeeded or failed.
    var loading by remember { mutableStateOf(true) }
    // Holds a fixed message rather than the exception's text, and is cleared on success. So error
    // and summary are never both set after the fetch.
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        // A response that does not parse counts as a failure too, so the screen never sits empty
        // without saying why.
        runCatching { parseUsageSummary(app.client.usageSummary()) ?: throw IllegalStateException("summary") }
            .onSuccess { summary = it; error = null }
            .onFailure { error = "تعذّر تحميل الاستخدام — تحقق من الاتصال" }
        // Set after both outcome branches, so when the spinner disappears, summary or error is
        // already in place for the list to show.
        loading = false
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("الاستخدام") },
            navigationIcon = { BackNavigationIcon(onBack) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }) { pad ->
        if (loading) {
            // Padding by the Scaffold's inner values keeps the spinner out from under the top bar.
            Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // Placed first so a load failure appears at the top of the list.
                error?.let { item { ErrorText(it) } }
                summary?.let { s ->
                    item {
                        // Totals card: the period from since to until, then requests and cost side
                        // by side.
                        RoundCard(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                            Text("${s.since} — ${s.until}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            Spacer(Modifier.height(8.dp))
                            Row(Modifier.fillMaxWidth()) {
                                // Both columns take weight 1f, so requests and cost split the
                                // card's width evenly.
                                Column(Modifier.weight(1f)) {
                                    Text("الطلبات", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                    Text("${s.totalRequests}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                }
                                Column(Modifier.weight(1f)) {
                                    Text("الكلفة", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                    // totalCost is already a String and is shown exactly as the
                                    // summary carries it.
                                    Text(s.totalCost, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                    // Daily chart: one 30 dp column per entry in s.daily, in list order.
                    item {
                        RoundCard(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                            Text("الطلبات يوميًا", fontSize = 13.sp)
                            Spacer(Modifier.height(8.dp))
                            // Bars are scaled to the busiest day; an idle month keeps every bar at
                            // its minimum height instead of dividing by zero.
                            val peak = s.daily.maxOfOrNull { it.requests }?.coerceAtLeast(1) ?: 1
                            // Horizontal scroll lets a month of 30 dp columns run wider than the
                            // screen. Bottom alignment puts the day labels on one line beneath
                            // bars of different heights.
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()),
                                verticalAlignment = Alignment.Bottom,
                            ) {
                                s.daily.forEach { d ->
                                    Column(Modifier.width(30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                        // The height is integer arithmetic in the range 2 to 90
                                        // dp. Multiplying before dividing keeps small days from
                                        // rounding to zero. For example, with peak 40, a day with
                                        // 10 requests gets 2 + 880/40 = 24 dp, and the peak day
                                        // gets 90 dp.
                                        Box(
                                            Modifier
                                                .width(14.dp)
                                                .height((2 + 88 * d.requests / peak).dp)
                                                .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(3.dp))
                                        )
                                        // The label under each bar comes from shortDay applied to
                                        // the entry's day.
                                        Text(shortDay(d.day), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 8.sp)
                                    }
                                }
                            }
                        }
                    }
                    // The per-model heading is added whenever a summary exists, even when the list
                    // under it is empty.
                    item { Text("حسب النموذج", fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp)) }
                    // Without this placeholder an empty byModel would leave the heading with
                    // nothing beneath it.
                    if (s.byModel.isEmpty()) {
                        item { Text("لا استخدام بعد", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
                    }
                    // Rows are keyed by model name, so the names in byModel must be unique;
                    // LazyColumn rejects duplicate keys.
                    items(s.byModel, key = { it.model }) { m ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(m.model, fontSize = 14.sp)
                            Text("${m.requests} طلب · ${m.cost}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                }
                // The trailing spacer is added in every non-loading state, leaving room below the
                // last row.
                item { Spacer(Modifier.height(40.dp)) }
            }
        }
    }
}
