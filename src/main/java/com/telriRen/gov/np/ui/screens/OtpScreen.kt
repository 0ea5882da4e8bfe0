package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.components.AppHeader
import com.telriRen.gov.np.ui.components.IconBtn
import com.telriRen.gov.np.ui.components.PrimaryButton
import com.telriRen.gov.np.ui.components.StatusBar
import com.telriRen.gov.np.ui.theme.Tokens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sign-in flow. Two stages:
 *  1. Phone capture — `+977` prefix followed by a single digit-only
 *     field. The Send CTA sends the code and advances on success.
 *  2. OTP code — six cells over an invisible `BasicTextField` so the
 *     keyboard and the cell highlight stay in sync. Resend is only
 *     available once the cooldown has run out.
 *
 * Verify CTA stays dimmed until 6 digits are entered.
 */
@Composable
fun OtpScreen(router: Router) {
    val context = LocalContext.current

    // The states are also handed to sendPhoneCode, requestOtp and verifyOtpCode, which do the work.
    val stageState = remember { mutableStateOf(Stage.Phone) }
    var stage by stageState
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // A value of 0 means Resend is allowed. A successful send sets it to the code's lifetime.
    val cooldownState = remember { mutableStateOf(0) }
    var cooldownSeconds by cooldownState
    val inflightState = remember { mutableStateOf(false) }
    val inflight by inflightState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    val phoneFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()

    // Autofocus on entry — user lands on input without a tap. The short
    // delay lets the screen settle before focus pulls.
    LaunchedEffect(Unit) {
        delay(280)
        phoneFocus.requestFocus()
        keyboard?.show()
    }

    // Cooldown ticker — counts down once per second until it reaches 0.
    LaunchedEffect(cooldownSeconds) {
        // Each decrement changes the key, so the effect restarts with the new value. The older run
        // is cancelled at its next delay, which keeps the pace at one tick per second. Setting the
        // value from 0 to 60 starts a fresh countdown.
        while (cooldownSeconds > 0) {
            delay(1000)
            cooldownSeconds -= 1
        }
    }

    // Once the sixth digit is entered, hide the keyboard so the Verify
    // CTA is visible.
    LaunchedEffect(code) {
        if (code.length == CODE_LENGTH) {
            keyboard?.hide()
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        StatusBar()
        AppHeader(
            title = l10n("Sign in"),
            leading = {
                IconBtn(icon = Icons.AutoMirrored.Filled.ArrowBack) {
                    // Going back keeps the phone draft so it can be corrected. The cooldown keeps
                    // running, but a new Send sets it to 60 again in any case.
                    if (stage == Stage.Code) {
                        // Mid-flow back button: rewind to the phone
                        // stage so the citizen can correct a typo.
                        stage = Stage.Phone
                        code = ""
                        error = null
                    } else {
                        router.go(Screen.Welcome)
                    }
                }
            },
        )

        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            when (stage) {
                Stage.Phone -> phoneStage(
                    draft = phone,
                    focus = phoneFocus,
                    onChange = { phone = it },
                )
                Stage.Code -> codeStage(
                    phone = router.phoneNumber,
                    code = code,
                    focus = codeFocus,
                    cooldown = cooldownSeconds,
                    onCodeChange = { code = it },
                    onResend = {
                        // Resend re-fires the code request against the
                        // same phone the citizen already entered, so
                        // we don't bounce them back to Phone stage.
                        if (cooldownSeconds == 0) {
                            // Resend sends to router.phoneNumber, which already carries the +977
                            // prefix. The code is cleared so entry starts again at the first cell,
                            // and the cooldown restarts.
                            scope.launch {
                                requestOtp(router, codeFocus, keyboard, codeState, errorState, cooldownState)
                            }
                        }
                    },
                )
            }
            // This error text appears under either stage. Every request clears it when it starts,
            // so a stale message never sits next to a new attempt.
            error?.let {
                Text(text = it, color = Tokens.primary, fontSize = 12.sp)
            }
        }

        // Sticky CTA. Dimmed when input is not yet valid.
        BottomCta {
            when (stage) {
                Stage.Phone -> {
                    // Send needs at least 7 digits, and the field caps input at 10. The sending
                    // check blocks a second request while one is pending.
                    val valid = phone.length >= 7 && !sending
                    // The alpha only dims the button, and the button stays clickable. The early
                    // return in onClick is what actually enforces validity.
                    Box(modifier = Modifier.alpha(if (valid) 1f else 0.5f)) {
                        PrimaryButton(
                            title = l10n(if (sending) "Sending…" else "Send code"),
                            icon = Icons.AutoMirrored.Filled.Send,
                            onClick = {
                                if (!valid) return@PrimaryButton
                                scope.launch {
                                    sendPhoneCode(router, codeFocus, keyboard, sendingState, errorState,
                                        phoneState, cooldownState, stageState)
                                }
                            },
                        )
                    }
                    // Consent line shown under the send button.
                    SignInTermsNotice()
                }
                Stage.Code -> {
                    // Verify needs exactly CODE_LENGTH digits and no verification already in
                    // flight.
                    val valid = code.length == CODE_LENGTH && !inflight
                    Box(modifier = Modifier.alpha(if (valid) 1f else 0.5f)) {
                        PrimaryButton(
                            title = l10n(if (inflight) "Verifying…" else "Verify"),
                            icon = Icons.Filled.Check,
                            onClick = {
                                if (!valid) return@PrimaryButton
                                scope.launch {
                                    verifyOtpCode(router, context, codeFocus, keyboard, inflightState, errorState, codeState)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun phoneStage(
    draft: String,
    focus: FocusRequester,
    onChange: (String) -> Unit,
) {
    Text(
        text = l10n("Enter your number"),
        color = Tokens.text,
        fontSize = Tokens.tH1,
        fontWeight = FontWeight.SemiBold,
    )
    Text(
        text = l10n("We'll send a 6-digit code by SMS to this number."),
        color = Tokens.text2,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )

    // Single-field `+977 NNNNNNNNNN` row. `weight(1f)` lets the
    // BasicTextField take the width left after the prefix.
    Row(
        modifier = Modifier
            .clip(Tokens.rCard)
            .background(Tokens.bgTile)
            .border(0.5.dp, Tokens.border, Tokens.rCard)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "+977 ",
            color = Tokens.text2,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        BasicTextField(
            value = draft,
            onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(10)) },
            modifier = Modifier
                .weight(1f)
                .focusRequester(focus),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
            ),
            textStyle = TextStyle(
                color = Tokens.text,
                fontSize = 17.sp,
            ),
            cursorBrush = SolidColor(Tokens.text),
        )
    }

    // The counter runs out of 10, although Send becomes enabled at 7 digits.
    Text(
        text = "${draft.length}/10 digits",
        color = Tokens.text3,
        fontSize = 11.sp,
    )
}

@Composable
private fun codeStage(
    phone: String,
    code: String,
    focus: FocusRequester,
    cooldown: Int,
    onCodeChange: (String) -> Unit,
    onResend: () -> Unit,
) {
    Text(
        text = l10n("Enter verification code"),
        color = Tokens.text,
        fontSize = Tokens.tH1,
        fontWeight = FontWeight.SemiBold,
    )
    Text(
        text = buildAnnotatedString {
            append(l10n("Code sent to "))
            withStyle(
                SpanStyle(
                    color = Tokens.text,
                    fontWeight = FontWeight.SemiBold,
                ),
            ) { append(phone) }
        },
        color = Tokens.text2,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )

    // An invisible BasicTextField sized to the cells captures the input;
    // the cells drawn on top of it render the digits.
    Box {
        BasicTextField(
            value = code,
            onValueChange = { v -> onCodeChange(v.filter { it.isDigit() }.take(CODE_LENGTH)) },
            modifier = Modifier
                .matchParentSize()
                .alpha(0f)
                .focusRequester(focus),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
            ),
            cursorBrush = SolidColor(Color.Transparent),
        )

        // Taps on the cells focus the hidden field. Wrapped in
        // `clickable(indication = null)` so there's no ripple
        // distracting from the cells.
        val tapSource = remember { MutableInteractionSource() }
        // The cells are drawn over the hidden field and receive the taps, so this handler has to
        // pass focus to the field itself.
        Row(
            modifier = Modifier.clickable(
                interactionSource = tapSource,
                indication = null,
            ) { focus.requestFocus() },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(CODE_LENGTH) { i ->
                val char = code.getOrNull(i)?.toString() ?: ""
                // The cell at index code.length is the next one to fill. With "12" typed, cell 2
                // is highlighted. Once all six digits are in, no index matches, so no cell shows a
                // caret.
                val isCurrent = i == code.length
                OtpCell(digit = char, current = isCurrent, weight = 1f)
            }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = l10n("Didn't receive? "), color = Tokens.text2, fontSize = 12.sp)
        // While the cooldown is above 0, the link is disabled and drawn dimmed. onResend also
        // checks for 0 before sending.
        Text(
            text = l10n("Resend"),
            color = if (cooldown > 0) Tokens.text3 else Tokens.info,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.clickable(enabled = cooldown == 0) { onResend() },
        )
        Spacer(Modifier.weight(1f))
        if (cooldown > 0) {
            // The cooldown is split into minutes and seconds. For example, 5 shows as "0:05"
            // and 60 shows as "1:00".
            Text(
                text = l10n("Resend in %d:%02d".format(cooldown / 60, cooldown % 60),
                    "%d:%02d में फिर से भेजें".format(cooldown / 60, cooldown % 60)),
                color = Tokens.text3,
                fontSize = 10.5.sp,
            )
        }
    }
}

@Composable
private fun RowScope.OtpCell(digit: String, current: Boolean, weight: Float) {
    Box(
        modifier = Modifier
            .weight(weight)
            .aspectRatio(1f)
            .clip(Tokens.rCard)
            .background(if (current) Tokens.bgScreen else Tokens.bgTile)
            .border(
                width = if (current) 1.5.dp else 0.5.dp,
                color = if (current) Tokens.primary else Tokens.border,
                shape = Tokens.rCard,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A filled cell always shows its digit. Only the empty current cell gets the caret.
        when {
            digit.isNotEmpty() -> Text(
                text = digit,
                color = Tokens.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            current -> BlinkingCaret()
        }
    }
}

@Composable
private fun BlinkingCaret() {
    var on by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // The loop only ends when the caret leaves composition, which cancels the effect. Toggling
        // every 500 ms gives a 1-second blink.
        while (true) {
            delay(500)
            on = !on
        }
    }
    Box(
        modifier = Modifier
            .size(width = 1.5.dp, height = 22.dp)
            .background(if (on) Tokens.text else Color.Transparent),
    )
}

/**
 * This value sets the input cap, the number of cells, the Verify check and the point where the
 * keyboard hides. Changing it changes all four together.
 */
private const val CODE_LENGTH = 6
