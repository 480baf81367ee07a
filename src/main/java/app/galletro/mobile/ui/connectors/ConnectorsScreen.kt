/*
 * Lists the integration catalog grouped by category, with one card per integration that shows its
 * connection state, opens the integration's keys page in a browser and runs a connection test. The
 * screen keeps the catalog, connections, loading flag, error text and the id of the integration
 * under test in remembered state. A local load() fills that state through the app's client, and
 * the Scaffold picks a spinner, the error text or the list from it. Each card is matched to its
 * connection by integration id. A test sets the testing id, calls the client with the connection's
 * id, reloads both lists, then clears the id and shows a toast.
 */
package app.galletro.mobile.ui.connectors

import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.model.IntegrationConnection
import app.galletro.mobile.core.model.IntegrationEntry
import app.galletro.mobile.core.model.parseIntegrationCatalog
import app.galletro.mobile.core.model.parseIntegrationConnections

import kotlinx.coroutines.launch

/**
 * قائمة الموصّلات مع حالة الموصول لكل منها. الربط/الاختبار صلاحية للمالك فقط.
 * تطبيق المفتاح: لصق في صفحة الويب ثم "تحقّق" هنا.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectorsScreen(app: GalletroApp, onBack: () -> Unit) {
    val catalog = remember { mutableStateOf<List<IntegrationEntry>>(emptyList()) }
    val connections = remember { mutableStateOf<List<IntegrationConnection>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val testing = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Fetches the catalog and then the connections one after the other, and only on full success
    // clears the error. loading starts true and is only ever set to false here, so the spinner
    // shows on the first load alone; reloads after a test update the list in place.
    suspend fun load() {
        try {
            catalog.value = parseIntegrationCatalog(app.client.integrationsCatalog())
            connections.value = parseIntegrationConnections(app.client.integrationConnections())
            error.value = null
        } catch (t: Throwable) {
            // Any failure, from either call or from parsing, lands here; a catalog that loaded is
            // kept while connections stay as they were, but the error text replaces the whole
            // list until a later load succeeds.
            error.value = "تعذّر تحميل الموصّلات — الصلاحية للمالك فقط، وتحقّق من الاتصال"
        }
        loading.value = false
    }

    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("الموصّلات") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background))
        },
    ) { pad ->
        when {
            // Precedence is spinner, then error, then list.
            loading.value -> Column(Modifier.fillMaxSize().padding(pad), Arrangement.Center,
                Alignment.CenterHorizontally) { CircularProgressIndicator() }
            // error is checked before the list, so while it is set the list is not shown.
            error.value != null -> Text(error.value!!,
                Modifier.padding(pad).padding(20.dp), color = MaterialTheme.colorScheme.error)
            else -> LazyColumn(Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)) {
                // groupBy keeps categories in the order they first appear in the catalog and keeps
                // catalog order inside each group. Lazy keys must be unique, so the "h-" prefix
                // keeps header keys apart from integration ids.
                catalog.value.groupBy { it.category }.forEach { (cat, items) ->
                    item(key = "h-" + cat) { ConnectorCategoryHeader(categoryLabel(cat)) }
                    items.forEach { integ ->
                        item(key = integ.id) {
                            // Only the first connection per integration is shown; duplicates for one
                            // integration are ignored.
                            val row = connections.value.firstOrNull { it.integrationId == integ.id }
                            // testing holds a single id, so only the card whose id matches shows
                            // the waiting label. A second test started elsewhere takes over the
                            // slot, and whichever test finishes first clears it.
                            ConnectorCard(
                                integ, row, testing.value == integ.id,
                                onOpenKeys = { runCatching {
                                    // If no activity can handle the URL, startActivity throws and
                                    // runCatching sends control to the "no browser" toast. The
                                    // instruction toast below only shows after a successful
                                    // launch.
                                    context.startActivity(Intent(Intent.ACTION_VIEW,
                                        Uri.parse(integ.keysUrl)))
                                    Toast.makeText(context, "الصق المفتاح في الصفحة (هاتف مائل)، ثم اضغط تحقّق",
                                        Toast.LENGTH_LONG).show()
                                }.onFailure { Toast.makeText(context, "لا يوجد متصفّح",
                                    Toast.LENGTH_SHORT).show() } },
                                onTest = {
                                    testing.value = integ.id
                                    scope.launch {
                                        // row is non-null here because the card only offers the
                                        // test button when a connection exists. A blank server
                                        // message is replaced by a default success text, and any
                                        // exception becomes the failure text.
                                        val msg = try {
                                            app.client.integrationTest(row!!.id).message
                                                .ifBlank { "تمّ التحقّق" }
                                        } catch (t: Throwable) {
                                            "فشل التحقّق — الصلاحية للمالك فقط"
                                        }
                                        // إعادة جلب الحالة بعد الاختبار كي تنعكس الأخطاء.
                                        load()
                                        // Cleared only after load() returns, so the button stays
                                        // disabled and in its waiting state until the refreshed
                                        // status is on screen.
                                        testing.value = null
                                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                    }
                                },
                            )
                        }
                    }
                }
                // The footer is added after all categories, and also when the catalog is empty.
                item { ConnectorsListFooter() }
            }
        }
    }
}

/**
 * Integration id -> official logo mark. No brand art ships with the app, so the map is empty and
 * every card falls back to its [brandOf] monogram.
 */
private val BRAND_LOGOS = emptyMap<String, BrandLogo>()

// البطاقة: إيقونة شعار + اسم + حالة على خط واحد، ثم روابط «إدخال المفتاح/تحقّق».
@Composable
private fun ConnectorCard(entry: IntegrationEntry, connection: IntegrationConnection?,
                          testing: Boolean, onOpenKeys: () -> Unit, onTest: () -> Unit) {
    // Any connection whose status is not exactly "error" counts as connected, whatever other value
    // it holds.
    val connected = connection != null && connection.status != "error"
    Surface(shape = RoundedCornerShape(16.dp), color = Color.Transparent,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 11.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With the logo map empty, this branch is never taken, and the run block below
                // draws the monogram.
                BRAND_LOGOS[entry.id]?.let { logo ->
                    // شعار رسمي مرسوم بلون مقروء فوق الخلفية العلامية.
                    // الأيقونة تُبنى مرة واحدة لكل شعار لا لكل إعادة تركيب.
                    val brandBg = Color(logo.argb)
                    // The mark colour comes from the brand background through onBrand, so it stays
                    // readable on light and dark brand colours.
                    val markColor = onBrand(brandBg)
                    // Keyed on entry.id alone, so the cached vector keeps the colour from its
                    // first build if the logo's colour later changes for the same id.
                    val mark = remember(entry.id) {
                        ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp,
                            viewportWidth = 24f, viewportHeight = 24f)
                            .addPath(pathData = addPathNodes(logo.path),
                                fill = SolidColor(markColor))
                            .build()
                    }
                    Box(Modifier.size(30.dp).background(brandBg, RoundedCornerShape(9.dp)),
                        contentAlignment = Alignment.Center) {
                        // The vector already carries its fill colour, so Color.Unspecified stops
                        // Icon from tinting over it.
                        Icon(imageVector = mark, contentDescription = null,
                            modifier = Modifier.size(18.dp), tint = Color.Unspecified)
                    }
                } ?: run {
                    // brandOf supplies the monogram text and colour. Text longer than one
                    // character drops from 14sp to 11sp to fit the 30dp tile.
                    val brand = brandOf(entry.id, entry.name)
                    Box(Modifier.size(30.dp).background(brand.color, RoundedCornerShape(9.dp)),
                        contentAlignment = Alignment.Center) {
                        Text(brand.letter, color = onBrand(brand.color),
                            fontSize = if (brand.letter.length > 1) 11.sp else 14.sp)
                    }
                }
                Spacer(Modifier.width(10.dp))
                Text(entry.name, Modifier.weight(1f), fontSize = 14.sp)
                // The cases are checked in order, so an entry that is not connectable now reads as
                // "soon" even if it has a connection. Because stateColor uses connected, such a
                // healthy connection still gets the primary colour.
                val stateText = when {
                    !entry.connectableNow -> "قريبًا"
                    connection == null -> "غير موصول"
                    connection.status == "error" -> "خطأ"
                    else -> "موصول ✓"
                }
                val stateColor = when {
                    connected -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(stateText, color = stateColor, fontSize = 11.sp)
            }
            // Blank errors are skipped, and long ones are cut to their first 120 characters to
            // keep the card compact.
            connection?.lastError?.takeIf { it.isNotBlank() }?.let {
                Text(it.take(120), color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top) {
                // The keys button needs both a connectable entry and a non-blank URL. Without the
                // blank check, Uri.parse("") would reach startActivity.
                if (entry.connectableNow && entry.keysUrl.isNotBlank()) {
                    TextButton(onClick = onOpenKeys) { ConnectorsKeysButtonLabel() }
                }
                // The test button depends only on an existing connection and hasTest, not on
                // connectableNow. Disabling it while testing blocks a second request from the same
                // card.
                if (connection != null && entry.hasTest) {
                    TextButton(onClick = onTest, enabled = !testing) { ConnectorTestButtonLabel(testing) }
                }
            }
        }
    }
}

// لون داكن فوق الخلفيات الفاتحة، وإلا أبيض.
private fun onBrand(background: Color): Color {
    // Weighted brightness with weights summing to 1. Pure yellow (1,1,0) gives 0.886, above 0.6,
    // so the mark is drawn dark. Pure blue (0,0,1) gives 0.114 and mid grey 0.5 gives 0.5, so both
    // get white.
    val luminance = background.red * 0.299f + background.green * 0.587f + background.blue * 0.114f
    return if (luminance > 0.6f) Color(0xFF1A1A18) else Color.White
}

// اسم الفئة بالعربية، وإلا الفئة كما هي.
private fun categoryLabel(cat: String): String = when (cat.lowercase()) {
    "models", "ai", "llm" -> "الذكاء الاصطناعي"
    "audio" -> "الصوت"
    "video" -> "الفيديو والمونتاج"
    "messaging", "chat" -> "المراسلة"
    "storage" -> "التخزين"
    "productivity" -> "الإنتاجية"
    "search" -> "البحث"
    else -> cat
}

/** One category's heading above its connectors. */
@Composable
private fun ConnectorCategoryHeader(label: String) {
    // Extra top padding sets each group apart from the previous category's last card.
    Text(label, Modifier.padding(start = 4.dp, top = 14.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}

// تذكير أسفل القائمة: المفتاح يُلصق في صفحة الويب، ثم «تحقّق» هنا.
@Composable
private fun ConnectorsListFooter() {
    // Repeats the owner-only rule that the error text also gives, so it shows even when the list
    // loads.
    Text("الربط والتحقّق للمالك فقط. الصق المفتاح في صفحة الويب، ثم اضغط «تحقّق» هنا.",
        Modifier.padding(horizontal = 4.dp, vertical = 16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 17.sp)
}

/**
 * Labels the keys button, which the card only shows for connectable entries with a keys URL.
 */
@Composable
private fun ConnectorsKeysButtonLabel() {
    Text("إدخال المفتاح", fontSize = 12.sp)
}

/** "تحقّق", or a waiting label while this card's test runs. */
@Composable
private fun ConnectorTestButtonLabel(testing: Boolean) {
    Text(if (testing) "جارٍ التحقّق…" else "تحقّق", fontSize = 12.sp)
}
