/*
 * Draws the version part of the settings screen: the installed version, then one of three views
 * picked from state holders that the caller owns and passes in. The check button sets checking,
 * runs checkForUpdate in the given scope and keeps the result only if it is newer than the
 * installed build. The install button clears the last error and progress, then runs
 * downloadAndInstall, whose callback writes the percentage into progress. Recomposition reads
 * these holders again, so every change made inside the coroutines switches the view.
 */
package app.galletro.mobile.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.galletro.mobile.GalletroApp
import app.galletro.mobile.core.update.UpdateManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun VersionInfo(
    installedVersion: String,
    scope: CoroutineScope,
    app: GalletroApp,
    checking: MutableState<Boolean>,
    update: MutableState<UpdateManager.AvailableUpdate?>,
    updating: MutableState<Boolean>,
    progress: MutableIntState,
    updateError: MutableState<String?>,
    checked: MutableState<Boolean>
) {
    KeyValue("النسخة الحالية", installedVersion)
    // Branch order matters: while checking is true the spinner shows, even if an earlier check
    // already stored an update.
    when {
        checking.value -> {
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.height(16.dp), strokeWidth = 2.dp)
                Text("  يفحص التحديثات…", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        update.value != null -> {
            // This branch runs only when update.value is non-null, so the force-unwrap relies on
            // that condition.
            val u = update.value!!
            Spacer(Modifier.height(6.dp))
            Text("⬆️ نسخة جديدة متاحة: ${u.versionName}", fontSize = 14.sp,
                color = MaterialTheme.colorScheme.primary)
            if (u.notes.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(u.notes, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 18.sp)
            }
            Spacer(Modifier.height(10.dp))
            if (updating.value) {
                LinearProgressIndicator(
                    progress = { progress.intValue / 100f },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    if (progress.intValue > 0) "ينزّل… ${progress.intValue}٪" else "يبدأ التنزيل…",
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                Button(
                    onClick = {
                        updating.value = true
                        updateError.value = null
                        progress.intValue = 0
                        scope.launch {
                            val result = app.updates.downloadAndInstall { p ->
                                progress.intValue = p
                            }
                            // Only a failure resets updating. After a success, updating stays true
                            // and the install button stays hidden.
                            if (result.isFailure) {
                                updateError.value = "تعذّر التنزيل/التثبيت: ${result.exceptionOrNull()?.message}"
                                updating.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("تثبيت التحديث ${u.versionName}") }
            }
            // The error sits below both the progress bar and the button, and it is cleared each
            // time the button is pressed.
            updateError.value?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
            }
        }
        else -> {
            Spacer(Modifier.height(6.dp))
            Text(
                if (checked.value) "أنت على أحدث نسخة ✓" else "لم يُفحص بعد",
                fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = {
                    checking.value = true
                    scope.launch {
                        val latest = app.updates.checkForUpdate()
                        // takeIf drops a result that is not strictly newer, for example latest 12
                        // against installed 12, which gives null. A null from checkForUpdate also
                        // gives null, and either way the view lands in the up-to-date branch.
                        update.value = latest?.takeIf {
                            it.versionCode > app.updates.installedVersionCode()
                        }
                        checked.value = true
                        checking.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("تحقّق من وجود تحديث") }
        }
    }
}
