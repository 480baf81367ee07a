/*
 * Draws a login form whose fields are bound to MutableState holders owned by the caller, so typing
 * writes straight into that shared state and recomposition reads it back. The submit button sets
 * busy and clears error, then launches performLogin on the supplied coroutine scope. performLogin
 * saves the trimmed server URL, tells the app the server changed, calls the auth login and then
 * clears busy. On success it sets granted, waits 1.5 seconds and calls onLoggedIn; on failure it
 * puts a message into error, which the form shows above the button.
 */
package app.galletro.mobile.ui.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.galletro.mobile.GalletroApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: every holder comes from the caller, and the same holders are handed
 * on to performLogin, so both sides read and write one set of values.
 */
internal class LoginScreenAnimatedContent(
    private val scope: CoroutineScope,
    private val app: GalletroApp,
    private val onLoggedIn: () -> Unit,
    private val uriHandler: UriHandler,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val showServer: MutableState<Boolean>,
    private val server: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val granted: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Spacer(Modifier.height(36.dp))

            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text("الإيميل") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("كلمة السر") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )

            // When the server field is hidden it leaves the composition, but server.value is kept,
            // so a URL typed earlier is still saved on the next login.
            if (showServer.value) {
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = server.value,
                    onValueChange = { server.value = it },
                    label = { Text("Server URL") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // The error text appears only while error holds a message; each submit resets error to
            // null, so an old failure disappears as soon as a new attempt starts.
            error.value?.let { err ->
                Spacer(Modifier.height(12.dp))
                Text(err, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }

            Spacer(Modifier.height(20.dp))
            // Blocks a second submit while a request runs, and needs a non-blank email and
            // password; whitespace-only input such as "  " counts as blank. The server value is
            // not checked here.
            val canSubmit =
                !busy.value &&
                    email.value.isNotBlank() &&
                    password.value.isNotBlank()
            // busy and error change synchronously in the click handler, before the coroutine
            // starts, so the button is disabled on the next recomposition even before performLogin
            // runs.
            Button(
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        performLogin(
                            app,
                            onLoggedIn,
                            server,
                            email,
                            password,
                            error,
                            busy,
                            granted,
                        )
                    }
                },
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                content = { Text(if (busy.value) "..." else "دخول", fontSize = 16.sp) },
            )
            TextButton(
                onClick = {
                    // Falls back to the default server when none was entered
                    val base =
                        server.value.trim().trimEnd('/').ifBlank {
                            "https://app.example"
                        }
                    uriHandler.openUri("$base/ar/register")
                },
                content = { Text("ما عندك حساب؟ سجّل من هنا", color = MaterialTheme.colorScheme.primary) },
            )
            // Flips the server field's visibility.
            TextButton(
                onClick = { showServer.value = !showServer.value },
                content = { Text("السيرفر (Cloud)") },
            )
        }
    }
}

/** LoginScreen's sign-in on the form's state holders: saves the server, logs in, then shows the
 *  granted moment for 1.5 s before [onLoggedIn], or the server's message on failure. */
private suspend fun performLogin(
    app: GalletroApp,
    onLoggedIn: () -> Unit,
    server: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    granted: MutableState<Boolean>,
) {
    app.settings.setServerUrl(server.value.trim().trimEnd('/'))
    app.onServerChanged()
    val result = app.auth.login(email.value.trim(), password.value)
    // busy is cleared on both outcomes before branching, so the button is enabled again even while
    // the 1.5 s granted delay runs.
    busy.value = false
    // Result.fold is inline, so delay can suspend inside onSuccess; a failure whose message is
    // null falls back to a fixed text.
    result.fold(
        onSuccess = { granted.value = true; delay(1500); onLoggedIn() },
        onFailure = { error.value = it.message ?: "فشل الدخول" },
    )
}
