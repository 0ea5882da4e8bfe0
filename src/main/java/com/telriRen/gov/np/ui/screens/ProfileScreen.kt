/*
 * Collects a name, organisation, designation and a .gov.np email, then registers the user through
 * Api.registerUser along with the router's user id and phone. ProfileScreen holds every field in
 * remembered state, and the private Field composable is stateless: it draws the value it is given
 * and reports edits back through onChange. Validity is recomputed on each recomposition, so the
 * Continue button dims or brightens as the user types. On success the returned display name is
 * written to the router and navigation moves to the Passphrase screen. On failure errorMessage
 * shows a short explanation under the form.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.ui.components.AppHeader
import com.telriRen.gov.np.ui.components.PrimaryButton
import com.telriRen.gov.np.ui.components.StatusBar
import com.telriRen.gov.np.ui.theme.Tokens

import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(router: Router) {
    var displayName by remember { mutableStateOf("") }
    var ministry by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // True from the start of a submit until its finally block; while set, taps on Continue are
    // ignored and the button is dimmed.
    var saving by remember { mutableStateOf(false) }
    // Null hides the error line; each new attempt clears it before calling the API.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val nameRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition, so focus is not pulled back to the name field while the user edits other
    // fields.
    LaunchedEffect(Unit) { nameRequester.requestFocus() }

    val trimmedEmail = email.trim()
    // Only .gov.np addresses are accepted.
    val emailValid = Regex("^[^\\s@]+@[^\\s@]+\\.gov\\.np$", RegexOption.IGNORE_CASE)
        .matches(trimmedEmail)
    // Each text field must have at least two characters after trimming, so "A " (length 1 once
    // trimmed) keeps the form invalid.
    val valid = displayName.trim().length >= 2 &&
        ministry.trim().length >= 2 &&
        title.trim().length >= 2 &&
        emailValid

    Column(Modifier.fillMaxSize()) {
        StatusBar()
        AppHeader("Your profile", trailing = {})
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                "Tell people who you are",
                color = Tokens.text,
                fontSize = Tokens.tH1,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "This is how you'll appear in the directory. You can edit it later from Settings.",
                color = Tokens.text2,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            Field("Full name", "Your full name", displayName, nameRequester) { displayName = it }
            Field("Organisation", "Where you work or study", ministry) { ministry = it }
            Field("Designation", "Product Manager", title) { title = it }
            Field("Email", "you@example.com", email, isEmail = true) { email = it }
            Text(
                "Required. We use it to sign you in and send account notices.",
                color = Tokens.text3,
                fontSize = 11.sp,
            )
            // Only the most recent failure is shown, and it stays visible until the next submit
            // attempt.
            errorMessage?.let {
                Text(it, color = Tokens.primary, fontSize = 12.sp)
            }
            // The phone comes from the router and is shown read-only; the form cannot change it.
            Text(
                "Phone ${router.phoneNumber} is locked to this profile.",
                color = Tokens.text3,
                fontSize = 11.5.sp,
            )
        }

        BottomCta {
            // Alpha only changes how the button looks and does not disable it, which is why
            // onClick repeats the valid && !saving check.
            Box(Modifier.alpha(if (valid && !saving) 1f else 0.5f)) {
                PrimaryButton(
                    title = if (saving) "Saving…" else "Continue",
                    icon = Icons.AutoMirrored.Filled.ArrowForward,
                    onClick = {
                        if (valid && !saving) {
                            scope.launch {
                                saving = true
                                errorMessage = null
                                try {
                                    // Values are trimmed again here, and the email is also
                                    // lowercased. An empty router phone is sent as null instead of
                                    // "".
                                    val profile = Api.registerUser(
                                        Api.RegisterUserRequest(
                                            router.userId,
                                            displayName.trim(),
                                            ministry.trim(),
                                            title.trim(),
                                            router.phoneNumber.takeIf { it.isNotEmpty() },
                                            email.trim().lowercase(),
                                        )
                                    )
                                    // The router keeps the server's display_name, not the locally
                                    // typed text, so later screens see whatever the backend
                                    // stored.
                                    router.displayName = profile.display_name
                                    router.go(Screen.Passphrase)
                                } catch (e: Api.HttpError) {
                                    // Only 400 and 403 get specific wording; any other status,
                                    // such as 500, gives "Couldn't save your profile (HTTP 500)."
                                    errorMessage = when (e.code) {
                                        400 -> "Email or another field looks invalid."
                                        403 -> "This email address can't be used. Try another one."
                                        else -> "Couldn't save your profile (HTTP ${e.code})."
                                    }
                                } catch (_: Throwable) {
                                    // Any failure other than Api.HttpError gets this generic
                                    // message.
                                    errorMessage = "Couldn't save your profile. Check your connection and try again."
                                } finally {
                                    // Runs after both success and failure, so the button becomes
                                    // usable again either way.
                                    saving = false
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Renders a labelled single-line input inside a rounded tile. The placeholder is drawn in the same
 * Box beneath the BasicTextField and only while value is empty. Passing a requester attaches it
 * through focusRequester so the caller can focus this field; otherwise a plain Modifier is used.
 * isEmail switches to the email keyboard with a Done action, while every other field gets a text
 * keyboard with a Next action.
 */
@Composable
private fun Field(
    label: String,
    placeholder: String,
    value: String,
    requester: FocusRequester? = null,
    isEmail: Boolean = false,
    onChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            label, color = Tokens.text3, fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp,
        )
        Box(
            Modifier.fillMaxWidth().clip(Tokens.rCard).background(Tokens.bgTile)
                .border(0.5.dp, Tokens.border, Tokens.rCard)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            if (value.isEmpty()) Text(placeholder, color = Tokens.text3, fontSize = 15.sp)
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = (requester?.let { Modifier.focusRequester(it) } ?: Modifier).fillMaxWidth(),
                textStyle = TextStyle(color = Tokens.text, fontSize = 15.sp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (isEmail) KeyboardType.Email else KeyboardType.Text,
                    imeAction = if (isEmail) ImeAction.Done else ImeAction.Next,
                ),
                singleLine = true,
                cursorBrush = SolidColor(Tokens.text),
            )
        }
    }
}
