package app.galletro.mobile.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.galletro.mobile.core.model.FeatureState

/**
 * Full amber is used for the text and an 18% alpha tint of it for the background, so the text
 * stays readable on the tint.
 */
private val Amber = Color(0xFFF2C063)

/** Arabic label for a blocker key; empty for a null or unknown key. */
fun blockerLabel(blocker: String?): String = when (blocker) {
    "review" -> "\u0642\u064a\u062f \u0627\u0644\u0645\u0631\u0627\u062c\u0639\u0629"
    "owner" -> "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0645\u0627\u0644\u0643"
    "platform" -> "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0645\u0646\u0635\u0651\u0629"
    else -> ""
}

/** Arabic badge text for a feature state; empty for any other state. */
fun stateLabel(state: String): String = when (state) {
    "coming_soon" -> "\u0642\u0631\u064a\u0628\u064b\u0627"
    "limited" -> "\u0628\u0642\u064a\u062f"
    else -> ""
}

/** Badge for a flag that isn't fully available. Nothing renders when AVAILABLE. */
@Composable
fun FeatureBadge(feature: FeatureState?, modifier: Modifier = Modifier) {
    // A null feature is an unknown key, which is treated as available, so no badge renders for it.
    if (feature == null || feature.state == "available") return
    // The colour follows the limited flag, not the state string, so tint and label are chosen
    // independently.
    val isLimited = feature.limited
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(7.dp),
        color = if (isLimited) Amber.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // Any state other than the two with labels gives empty text, which still draws the surface
        // as an empty pill.
        Text(
            text = stateLabel(feature.state),
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = if (isLimited) Amber else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
        )
    }
}

/** Arabic reason line. Only shows when there IS a reason. */
@Composable
fun FeatureReason(feature: FeatureState?, modifier: Modifier = Modifier) {
    // A blank reason is suppressed as well, so no empty line takes up layout space.
    if (feature == null || feature.state == "available" || feature.reason.isBlank()) return
    Text(
        text = feature.reason,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        lineHeight = 17.sp,
    )
}
