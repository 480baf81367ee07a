/*
 * Renders the login screen in one of two modes: a centered access-granted moment once opened, or a
 * scrolling intro column whose parts appear as the shared stage counter rises. The intro's opacity
 * and title spacing come from caller-supplied State values, and the stage decides how much of the
 * intro is shown. The form itself is built by LoginScreenAnimatedContent, which gets the same
 * hoisted scope, app, callbacks and input states, so edits in the form land directly in the
 * caller's state.
 */
package app.galletro.mobile.ui.login

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.GalletroApp
import kotlinx.coroutines.CoroutineScope

/**
 * All state is hoisted and passed in, so this content holds no state of its own and can be
 * recreated on recomposition without losing input or stage.
 */
internal class LoginScreenContent(private val introAlpha: State<Float>,
                                  private val titleSpacing: State<Float>,
                                  private val stage: MutableIntState,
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
                                  private val granted: MutableState<Boolean>
) {
    /**
     * As an invoke operator, a caller runs this with content(opened); the flag alone picks the
     * branch, while everything else shown comes from the hoisted states.
     */
    @Composable
    operator fun invoke(opened: Boolean) {
        // When opened is true the intro column leaves composition, so its remembered scroll
        // position and the visibility of its animated parts are dropped with it.
        if (opened) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                AccessGrantedMoment()
            }
        } else {
            // imePadding sits after verticalScroll, so the keyboard inset pads the scrolled
            // content and the form can be scrolled above the keyboard.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(horizontal = 28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The core and the title read the same introAlpha, so they fade in together.
                BreathingCore(
                    modifier = Modifier.graphicsLayer {
                        alpha = introAlpha.value
                    }
                )

                // The title's letter spacing reads titleSpacing during composition, so
                // each change to it recomposes this column, unlike the alpha reads.
                Spacer(Modifier.height(18.dp))
                Text(
                    "GALLETRO",
                    modifier = Modifier.graphicsLayer {
                        alpha = introAlpha.value
                    },
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.displaySmall,
                    letterSpacing = titleSpacing.value.sp,
                )

                // The intro reveals its parts one after another as the stage advances.
                AnimatedVisibility(
                    visible = stage.intValue >= 2,
                    enter = fadeIn(animationSpec = tween(650)) +
                            slideInVertically(animationSpec = tween(650)) { it / 3 },
                    content = {
                        Text(
                            "Human-in-the-loop recovery",
                            color = MaterialTheme.colorScheme.onBackground,
                            style = MaterialTheme.typography.titleMedium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 14.dp)
                        )
                    }
                )

                // With the two >= checks, stage 1 or lower shows only the core and title, stage 2
                // adds the subtitle, and stage 3 or higher also shows the form; a higher stage
                // never hides a part. The form slides in from a quarter of its height, a shorter
                // slide than the subtitle's third, over 750 ms instead of 650. The arguments are
                // positional, so their order must follow LoginScreenAnimatedContent's constructor,
                // and the AnimatedVisibility scope is handed to it as this.
                AnimatedVisibility(
                    visible = stage.intValue >= 3,
                    enter = fadeIn(animationSpec = tween(750)) +
                            slideInVertically(animationSpec = tween(750)) { it / 4 },
                    content = {
                        LoginScreenAnimatedContent(
                            scope, app, onLoggedIn, uriHandler,
                            email, password, showServer,
                            server, error, busy,
                            granted
                        )(this)
                    }
                )
            }
        }
    }

}
