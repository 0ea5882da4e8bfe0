/*
 * Shows the locked-session screen and restores the saved session through a biometric check. On
 * entry, a LaunchedEffect runs tryUnlock once, and the fingerprint target runs it again on tap.
 * tryUnlock asks BiometricVault for a token. On success it installs the token on both the Router
 * and Api and picks the next screen. The shared busy and status states drive the pulse animation,
 * the hint label and the error line.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.BiometricVault
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.components.DigiNPLEmblem
import com.telriRen.gov.np.ui.theme.Tokens
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Unlock screen.
 *
 * Triggers the biometric prompt once on entry; tapping the fingerprint
 * target retries. The switch-account link clears the biometric vault and
 * the session.
 */
@Composable
fun UnlockScreen(router: Router) {
    val context = LocalContext.current
    // A safe cast, so a host that is not a FragmentActivity gives null here rather than a crash,
    // and tryUnlock then only shows a message.
    val activity = context as? FragmentActivity
    val busy = remember { mutableStateOf(false) }
    // An empty string means there is nothing to show: the error Text below is composed only when
    // this is non-empty.
    val status = remember { mutableStateOf("") }
    val didAutoTrigger = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A local suspend function, so the effect and the tap handler share one code path and the same
    // busy, status and router state.
    suspend fun tryUnlock() {
        if (activity == null) {
            status.value = l10n("Biometric prompt needs a FragmentActivity host.")
            return
        }
        // Both the auto-trigger and taps can reach this point, so the busy flag stops a second
        // prompt from starting while one is still open.
        if (busy.value) return
        busy.value = true
        status.value = ""
        when (val r = BiometricVault.unlock(activity, title = "Unlock DigiNepal")) {
            is BiometricVault.UnlockResult.Success -> {
                // The token goes to the router and Api before persistSession runs and before the
                // screen changes, so the new screen starts with both already set.
                router.sessionToken = r.token
                Api.sessionToken = r.token
                router.persistSession()
                // Resume the active mail thread or loan if one is pending.
                router.screen = when {
                    router.activeMailThreadId != null -> Screen.Mail
                    router.activeLoanId != null -> { router.loansReturn = Screen.Hub; Screen.Loans }
                    else -> Screen.Hub
                }
                // The realtime connection opens only when a user id is known; an empty id skips it
                // with no error.
                if (router.userId.isNotEmpty()) Realtime.connect(router.userId)
            }
            is BiometricVault.UnlockResult.Cancelled -> {
                // Quiet — let the citizen tap again.
                status.value = ""
            }
            is BiometricVault.UnlockResult.Error ->
                status.value = r.message
        }
        // Reached after every result branch, which re-enables the fingerprint target and stops the
        // pulse.
        busy.value = false
    }

    // The Unit key runs this once when the screen enters composition. The remembered flag adds a
    // guard so the prompt is not raised twice in the same composition.
    LaunchedEffect(Unit) {
        if (!didAutoTrigger.value) {
            didAutoTrigger.value = true
            tryUnlock()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Tokens.bgScreen),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DigiNPLEmblem(size = 88.dp)
            Spacer(Modifier.height(14.dp))
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = Tokens.accent)) { append("Nepa") }
                    withStyle(SpanStyle(color = Tokens.text)) { append("Connect") }
                },
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(20.dp))
            // Takes the text before the first space, so "Asha Rai" gives "Asha". An empty display
            // name splits into one empty string, which falls back to the greeting without a name.
            val firstName = router.displayName.split(" ").firstOrNull().orEmpty()
            Text(
                text = if (firstName.isEmpty())
                    l10n("Welcome back. Tap to continue.", "फिर से स्वागत है। जारी रखने के लिए टैप करें।")
                else
                    l10n(
                        "Welcome back, $firstName.\nTap to continue.",
                        "फिर से स्वागत है, $firstName।\nजारी रखने के लिए टैप करें।",
                    ),
                modifier = Modifier.padding(horizontal = 32.dp),
                color = Tokens.text2,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(36.dp))

            val transition = rememberInfiniteTransition(label = "pulse")
            // While busy, the scale swings linearly from 1.0 to 1.15 over 900 ms and back,
            // repeating. When idle, it is a fixed 1.0 held in a remembered state, so the
            // graphicsLayer below can read .value in both cases.
            val scale = if (busy.value) transition.animateFloat(
                initialValue = 1.0f,
                targetValue = 1.15f,
                animationSpec = infiniteRepeatable(
                    animation = tween(900, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "scale",
            ) else remember { mutableStateOf(1.0f) }

            // Big tappable fingerprint target.
            Box(
                modifier = Modifier
                    .size(132.dp)
                    .graphicsLayer {
                        // The scale is read inside the graphicsLayer block, so the pulse changes
                        // only the drawn size. The 132 dp layout size and the clip stay the same.
                        scaleX = scale.value
                        scaleY = scale.value
                    }
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Tokens.primary.copy(alpha = 0.10f),
                                Tokens.primary.copy(alpha = 0.04f),
                            )
                        )
                    )
                    .border(
                        width = 1.dp,
                        color = Tokens.primary.copy(alpha = 0.18f),
                        shape = CircleShape,
                    )
                    .clickable(enabled = !busy.value) {
                        // The launch runs in the composition's scope, so a prompt still pending is
                        // cancelled if this screen leaves composition.
                        scope.launch { tryUnlock() }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Fingerprint,
                    contentDescription = l10n("Unlock"),
                    modifier = Modifier.size(52.dp),
                    tint = Tokens.primary,
                )
            }
            Spacer(Modifier.height(16.dp))
            // The label follows busy: it reads "Authenticating…" in the secondary text colour
            // during a prompt and "Tap to unlock" in the primary colour otherwise.
            Text(
                text = l10n(if (busy.value) "Authenticating…" else "Tap to unlock"),
                color = if (busy.value) Tokens.text2 else Tokens.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // Only Error results fill status, since a cancel resets it to empty. The extra spacing
            // therefore appears only with an error message.
            if (status.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = status.value,
                    modifier = Modifier.padding(horizontal = 40.dp),
                    color = Tokens.accent,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(48.dp))
            Text(
                text = l10n("Switch account"),
                modifier = Modifier.clickable {
                    // The stored biometric vault is cleared first and the router session second.
                    // After this, the saved token cannot bring back the previous account.
                    BiometricVault.clear(context)
                    router.clearSession()
                },
                color = Tokens.text2,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
