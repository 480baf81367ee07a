package app.galletro.mobile.ui.soon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.galletro.mobile.GalletroApp
import app.galletro.mobile.ui.common.BackNavigationIcon
import app.galletro.mobile.ui.common.FeatureBadge
import app.galletro.mobile.ui.common.FeatureReason
import app.galletro.mobile.ui.common.blockerLabel

/**
 * صفحة «قريبًا» لميزة غير متاحة بعد: [featureKey] is the feature key and [title] its title, as the
 * shell's gate stores them; the state, reason and blocker come from app.features.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlannedScreen(app: GalletroApp, featureKey: String, title: String, onBack: () -> Unit) {
    // An unknown key gives null, and the badge, reason and blocker then draw nothing.
    val feature = app.features.of(featureKey)
    Scaffold(topBar = {
        TopAppBar(
            title = {},
            navigationIcon = { BackNavigationIcon(onBack) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
    }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            FeatureBadge(feature)
            FeatureReason(feature)
            blockerLabel(feature?.blocker).takeIf { it.isNotEmpty() }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}
