/*
 * Renders appearance settings as three labelled groups of choices: theme mode, accent colour and
 * font scale. Each control reads the current ThemeState.config snapshot to mark its selection.
 * Each click copies that snapshot with one field changed and passes it, with the held Context, to
 * ThemeState.update. The Context given at construction is used only for those update calls.
 */
package app.galletro.mobile.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.ui.theme.ThemeConfig
import app.galletro.mobile.ui.theme.ThemeState
import app.galletro.mobile.ui.theme.accentColor

/**
 * Used as a composable through invoke. It emits sibling elements with no container of its own, so
 * the caller's layout arranges them.
 */
internal class AppearanceSettingsContent(private val androidContext: Context) {
  @Composable
  operator fun invoke() {
    // Read once so every chip and its click handler see the same config. Handlers copy this
    // snapshot, so fields other than the one changed keep the values shown.
    val cfg = ThemeState.config
    Text(text = "الوضع", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    Spacer(modifier = Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(space = 8.dp), verticalAlignment = Alignment.Top) {
      ChoiceChip(label = "داكن", selected = cfg.mode == ThemeConfig.MODE_DARK, onClick = {
        ThemeState.update(androidContext, cfg.copy(mode = ThemeConfig.MODE_DARK))
      })
      ChoiceChip(label = "فاتح", selected = cfg.mode == ThemeConfig.MODE_LIGHT, onClick = {
        ThemeState.update(androidContext, cfg.copy(mode = ThemeConfig.MODE_LIGHT))
      })
      ChoiceChip(label = "تلقائي", selected = cfg.mode == ThemeConfig.MODE_SYSTEM, onClick = {
        ThemeState.update(androidContext, cfg.copy(mode = ThemeConfig.MODE_SYSTEM))
      })
    }
    Spacer(modifier = Modifier.height(12.dp))
    Text(text = "لون الهوية", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    Spacer(modifier = Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(space = 12.dp), verticalAlignment = Alignment.Top) {
      // Four accent keys in a fixed display order; accentColor maps each key to its dot's colour.
      for (key: String in listOf(ThemeConfig.ACCENT_AURORA, ThemeConfig.ACCENT_VIOLET, ThemeConfig.ACCENT_GOLD, ThemeConfig.ACCENT_ROSE)) {
        AccentDot(color = accentColor(key), selected = cfg.accent == key, onClick = {
          ThemeState.update(androidContext, cfg.copy(accent = key))
        })
      }
    }
    Spacer(modifier = Modifier.height(12.dp))
    Text(text = "حجم الخط", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    Spacer(modifier = Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(space = 8.dp), verticalAlignment = Alignment.Top) {
      // Selection uses exact float equality, so a stored scale such as 1.1f marks none of the
      // three chips.
      ChoiceChip(label = "صغير", selected = cfg.fontScale == 0.9f, onClick = {
        ThemeState.update(androidContext, cfg.copy(fontScale = 0.9f))
      })
      ChoiceChip(label = "عادي", selected = cfg.fontScale == 1.0f, onClick = {
        ThemeState.update(androidContext, cfg.copy(fontScale = 1.0f))
      })
      ChoiceChip(label = "كبير", selected = cfg.fontScale == 1.15f, onClick = {
        ThemeState.update(androidContext, cfg.copy(fontScale = 1.15f))
      })
    }
  }
}
