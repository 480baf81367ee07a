/*
 * Builds the login screen: an animated starfield behind a form that collects email, password and
 * an optional server address, then crossfades to a short success message once login succeeds.
 * LoginScreen keeps all form state in remembered Compose state. Pressing the button saves the
 * trimmed server URL to app.settings, calls app.onServerChanged, then calls app.auth.login, in
 * that order, inside a coroutine tied to the composition. On success, granted flips the crossfade
 * and onLoggedIn follows 1.5 s later; on failure, an error text appears under the fields.
 * CinematicSky, BreathingCore and AccessGrantedMoment are self-contained animated pieces.
 */
package app.galletro.mobile.ui.login

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.GalletroApp
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A full circle in radians as a Float. It is both the twinkle animation's end value and the range
 * of each star's random phase.
 */
private val TWO_PI = (2.0 * Math.PI).toFloat()

/**
 * onLoggedIn runs only after a successful login and its 1.5 s success message, never after a
 * failure.
 */
@Composable
fun LoginScreen(app: GalletroApp, onLoggedIn: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Starts from the client's current base URL, so the server field shows the address in use;
    // edits are saved only when the login button is pressed.
    var server by remember { mutableStateOf(app.client.baseUrl) }
    var showServer by remember { mutableStateOf(false) }
    // True while a login call is in flight. It disables the button and swaps its label, so a
    // second tap cannot start a parallel login.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set only by a successful login; once true, the Crossfade below replaces the form with
    // AccessGrantedMoment.
    var granted by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // Cinematic entry: the form fades in first, then the title settles in with
    // a gentle letter-spacing tightening.
    var stage by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so this timeline runs once per entry into composition, not on recomposition.
    // After 150 ms, stage reaches 1, which turns both animations below toward their end values.
    LaunchedEffect(Unit) {
        delay(150); stage = 1
        delay(500); stage = 2
        delay(350); stage = 3
    }
    // Goes from 0 to 1 over 900 ms and is applied as the form's alpha through graphicsLayer, so
    // the fade needs no relayout.
    val introAlpha by animateFloatAsState(
        targetValue = if (stage >= 1) 1f else 0f,
        animationSpec = tween(900),
        label = "introAlpha",
    )
    // The title's letter spacing shrinks from 26 sp to 6 sp over 1100 ms with easing, so the word
    // tightens while the form fades in.
    val titleSpacing by animateFloatAsState(
        targetValue = if (stage >= 1) 6f else 26f,
        animationSpec = tween(1100, easing = FastOutSlowInEasing),
        label = "titleSpacing",
    )

    Scaffold { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Drawn first in the Box, so it sits behind both the form and the success message.
            CinematicSky(Modifier.fillMaxSize())
            // The lambda's own state is used rather than granted, so the outgoing and incoming
            // frames each render the content for their own value during the fade.
            Crossfade(targetState = granted, label = "gate") { accessGrantedState ->
                if (accessGrantedState) {
                    AccessGrantedMoment()
                    // Returns early so the form is not composed alongside the success message.
                    return@Crossfade
                }
                Column(
                    modifier = Modifier.align(Alignment.Center).fillMaxWidth()
                        .verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
            // Content block fades in first, the title settles in after.
            Column(
                modifier = Modifier.graphicsLayer { alpha = introAlpha },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BreathingCore()
                Spacer(Modifier.height(28.dp))
                Text("GALLETRO", fontWeight = FontWeight.Bold,
                    fontSize = 44.sp, letterSpacing = titleSpacing.sp,
                    color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(8.dp))
                Text("مرحباً بك في فوركس", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp)
                Spacer(Modifier.height(28.dp))
                OutlinedTextField(email, { email = it }, label = { Text("الإيميل") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(password, { password = it }, label = { Text("كلمة السر") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                // The server field is hidden by default, but the server value is saved on every
                // login attempt, shown or not.
                TextButton(onClick = { showServer = !showServer },
                    modifier = Modifier.align(Alignment.Start)) { Text("السيرفر (Cloud)") }
                if (showServer) {
                    OutlinedTextField(server, { server = it },
                        label = { Text("Server URL") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                // Appears only after a failed login has set a message; the next tap clears it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
                Spacer(Modifier.height(16.dp))
                // error is cleared and busy is set before the coroutine starts, so the old message
                // vanishes and the button disables on the tap itself.
                Button(
                    onClick = {
                        error = null; busy = true
                        scope.launch {
                            // Surrounding spaces and all trailing slashes are removed before
                            // saving; an entry ending in "//" plus a space is stored without them.
                            // Saving comes before onServerChanged and login.
                            app.settings.setServerUrl(server.trim().trimEnd('/'))
                            // Runs between saving the URL and logging in, so whatever it does with
                            // the new server happens before the login call.
                            app.onServerChanged()
                            // The email is trimmed, but the password is passed exactly as typed.
                            val result = app.auth.login(email.trim(), password)
                            busy = false
                            // fold's lambdas are inline, so the success branch can suspend: the
                            // success message shows for 1500 ms before onLoggedIn runs. A failure
                            // with no message falls back to a fixed text.
                            result.fold(
                                onSuccess = { granted = true; delay(1500); onLoggedIn() },
                                onFailure = { error = it.message ?: "فشل الدخول" },
                            )
                        }
                    },
                    enabled = !busy && email.isNotBlank() && password.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (busy) "..." else "دخول", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
                Spacer(Modifier.height(10.dp))
                TextButton(onClick = { uriHandler.openUri("https://signup.example/register.html") }) {
                    Text("ما عندك حساب؟ سجّل من هنا", color = MaterialTheme.colorScheme.primary)
                }
            }
                }
            }
        }
    }
}

/** One star of the login sky: position as a fraction of the canvas, radius in dp and twinkle phase. */
private class Star(val fx: Float, val fy: Float, val radiusDp: Float, val phase: Float)

/** A quiet starfield with a faint primary-tinted glow. */
@Composable
private fun CinematicSky(modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    /**
     * A fixed seed places the same 24 stars identically every time, and remember keeps the list
     * across recompositions. Radii span 0.8 to 2.2 dp and phases span 0 to 2π.
     */
    val stars = remember {
        val rnd = Random(1954)
        List(24) { Star(rnd.nextFloat(), rnd.nextFloat(), 0.8f + rnd.nextFloat() * 1.4f, rnd.nextFloat() * TWO_PI) }
    }
    /**
     * Rebuilt only when the theme's primary color changes.
     */
    val glow = remember(primary) {
        Brush.radialGradient(colors = listOf(primary.copy(alpha = 0.10f), Color.Transparent))
    }
    val sky = rememberInfiniteTransition(label = "sky")
    /**
     * Sweeps linearly from 0 to 2π every 7 s, then restarts. Because sin repeats every 2π, the
     * jump back to 0 causes no visible step.
     */
    val t by sky.animateFloat(
        initialValue = 0f,
        targetValue = TWO_PI,
        animationSpec = infiniteRepeatable(animation = tween(7000, easing = LinearEasing)),
        label = "twinkle",
    )
    Canvas(modifier = modifier) {
        // A dim, wide glow from the middle of the sky: atmosphere, not a spotlight.
        drawRect(brush = glow)
        for (s in stars) {
            // Maps sin into 0..1, then into an alpha of 0.08..0.32. For example, phase+t = π/2
            // gives 0.08 + 0.24 = 0.32, and 3π/2 gives 0.08. Different phases keep the stars out
            // of step.
            val alpha = 0.08f + 0.24f * (0.5f + 0.5f * sin(s.phase + t))
            // Positions are fractions of the canvas, so the stars spread over any canvas size.
            drawCircle(
                color = primary,
                radius = s.radiusDp.dp.toPx(),
                center = Offset(s.fx * size.width, s.fy * size.height),
                alpha = alpha,
            )
        }
    }
}

/** Galletro's living mark: a soft core that breathes, with one expanding ring. */
@Composable
fun BreathingCore(modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    val core = rememberInfiniteTransition(label = "core")
    // In Reverse mode the scale runs from 1 to 1.05 and back, taking 2.4 s each way.
    val breath by core.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(2400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breath",
    )
    // In Restart mode, pulse runs from 0 to 1 over 2.4 s, then jumps back to 0 to start a new
    // ring.
    val pulse by core.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(2400, easing = FastOutSlowInEasing)),
        label = "pulse",
    )
    // 132 dp fits the ring at its largest size: 88 dp × 1.5 = 132 dp.
    Box(modifier = modifier.size(132.dp), contentAlignment = Alignment.Center) {
        // The ring: born at the core's edge, grows and fades as it travels out.
        Box(
            modifier = Modifier.size(88.dp).graphicsLayer {
                // At pulse 0 the ring matches the 88 dp core at alpha 0.45; at pulse 1 it is 1.5×
                // as wide and fully transparent. The reset frame is hidden under the core, which
                // is drawn later and is at least as large.
                scaleX = 1f + pulse * 0.5f
                scaleY = 1f + pulse * 0.5f
                alpha = (1f - pulse) * 0.45f
            }.border(1.5.dp, primary, CircleShape),
        )
        Box(
            modifier = Modifier.size(88.dp).graphicsLayer {
                // Scaling through graphicsLayer leaves layout untouched, so breathing never shifts
                // the surrounding column.
                scaleX = breath
                scaleY = breath
            }.background(primary, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("V", color = MaterialTheme.colorScheme.onPrimary, fontSize = 38.sp,
                fontWeight = FontWeight.Bold)
        }
    }
}

/** The "access granted" moment: a message that fades in while rising into place. */
@Composable
fun AccessGrantedMoment() {
    var shown by remember { mutableStateOf(false) }
    // Setting shown after the first composition gives the animations below a start value to move
    // from; starting at true would skip them.
    LaunchedEffect(Unit) { shown = true }
    val fade by animateFloatAsState(targetValue = if (shown) 1f else 0f, animationSpec = tween(450), label = "grantAlpha")
    // The message starts 26 px lower and rises into place over 650 ms while fading in over 450 ms.
    val lift by animateFloatAsState(targetValue = if (shown) 0f else 26f, animationSpec = tween(650, easing = FastOutSlowInEasing), label = "grantRise")
    // The polite live region lets accessibility services announce the message when it appears,
    // without interrupting current speech.
    Column(
        modifier = Modifier.graphicsLayer { alpha = fade; translationY = lift }
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "\u062A\u0645 \u0645\u0646\u062D \u0627\u0644\u0648\u0635\u0648\u0644",
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(10.dp))
        Text("أهلاً بك",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
    }
}
