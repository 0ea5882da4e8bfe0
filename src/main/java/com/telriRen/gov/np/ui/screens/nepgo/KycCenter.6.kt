/*
 * Builds the profile step of KYC: ProfileForm keeps editable copies of the draft's fields, checks
 * the name and emergency phone as the user types, and on save sends the trimmed values through
 * NepGoApi.submitProfile, then refreshes the session before calling onDone. humanMessage turns a
 * failure into user text by looking at the wrapped cause, so a missing host, a timeout or a TLS
 * handshake failure each gets its own fixed sentence; otherwise it uses the cause's message or the
 * fallback. Haptics gives a 20 ms tap, and PhotoSlot, CrunchPhase and Crunch hold per-photo upload
 * and compression progress state.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.NepGoApi

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate

import kotlinx.coroutines.launch

// ─── Detail item for the photo step ───────────────────────────────
data class PhotoSlot(
    val key: String,
    val label: String = "",
    val uploadedImageId: String? = null,
    val uploadErr: String? = null,
)

/**
 * The first element of each pair is the value idType holds and submitProfile receives, and the
 * second is the text shown for it.
 */
private val ID_TYPES = listOf(
    "citizenship" to "Citizenship",
    "nid"         to "National ID",
    "passport"    to "Passport",
)
@Composable
internal fun ProfileForm(
    session: NepGoSession,
    mode: KycMode,
    draft: NepGoApi.NgProfile,
    onDone: () -> Unit,
    onCancel: (() -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    /**
     * The text fields use rememberSaveable, so typed values survive recreation and are seeded from
     * the draft with null read as empty, while saving, err and pickDob below use plain remember
     * and reset.
     */
    var name    by rememberSaveable { mutableStateOf(draft.legal_name ?: "") }
    var dob     by rememberSaveable { mutableStateOf(draft.dob ?: "") }
    var address by rememberSaveable { mutableStateOf(draft.address ?: "") }
    var idType  by rememberSaveable { mutableStateOf(draft.id_type ?: "citizenship") }
    var eName   by rememberSaveable { mutableStateOf(draft.emergency_name ?: "") }
    var ePhone  by rememberSaveable { mutableStateOf(draft.emergency_phone ?: "") }
    var saving by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var pickDob by remember { mutableStateOf(false) }

    /**
     * Trimming happens before the check, so " Al " counts as 2 characters and fails, while "Ram"
     * passes.
     */
    val nameOk = name.trim().length >= 3
    /**
     * A non-null result is both shown under the phone field and used to disable Save.
     */
    val phoneErr = phoneProblem(ePhone)

    NgCard {
        // Only the hint text depends on mode; whether Save is enabled depends only on the name and
        // phone checks, in either mode.
        Body(
            if (mode == KycMode.Driver)
                "Drivers need every field. Use the details exactly as they appear on your ID."
            else
                "Only your legal name is needed to ride. The rest helps if you rent or drive later.",
            size = 12.5.sp,
        )
        Spacer(Modifier.height(12.dp))

        NgField(value = name, onChange = { name = it },
            label = "Full legal name", placeholder = "As printed on your ID",
            maxLength = 80)
        // The error waits until something is typed, so an empty name shows no message but still
        // keeps Save disabled.
        if (name.isNotBlank() && !nameOk) {
            Text("Enter your full name.", color = Ng.red, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
        Spacer(Modifier.height(10.dp))

        // Picked from a calendar, never free-typed.
        DateField(
            label = "Date of birth",
            iso = dob,
            placeholder = "Choose your date of birth",
            onClick = { pickDob = true },
        )
        Spacer(Modifier.height(10.dp))

        NgField(value = address, onChange = { address = it },
            label = "Address", placeholder = "Ward, municipality, district",
            capitalizeWords = false, maxLength = 200)
        Spacer(Modifier.height(12.dp))

        Eyebrow("ID type"); Spacer(Modifier.height(6.dp))
        Segmented(items = ID_TYPES, selected = idType, onSelect = { idType = it })
        Spacer(Modifier.height(14.dp))

        Eyebrow("Emergency contact", color = Ng.ink)
        Spacer(Modifier.height(8.dp))
        NgField(value = eName, onChange = { eName = it },
            label = "Contact name", placeholder = "Someone we can call",
            maxLength = 80)
        Spacer(Modifier.height(10.dp))
        // Every keystroke drops anything but digits, '+', space and '-', so "98-(12)" becomes
        // "98-12".
        NgField(value = ePhone, onChange = { v -> ePhone = v.filter { it.isDigit() || it in "+ -" } },
            label = "Contact phone", placeholder = "98XXXXXXXX",
            keyboardType = KeyboardType.Phone, maxLength = 20)
        if (phoneErr != null) {
            Text(phoneErr, color = Ng.red, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp))
        }

        ErrorNote(err)
        Spacer(Modifier.height(14.dp))
        InkButton(
            label = "Save details",
            enabled = nameOk && phoneErr == null,
            loading = saving,
            leadingIcon = NgIcons.check,
            onClick = {
                saving = true; err = null
                scope.launch {
                    // Submit, refresh and onDone run in order inside one runCatching, so onDone
                    // runs only if both calls succeed, and a failed refreshMe after a good submit
                    // still shows an error.
                    runCatching {
                        NepGoApi.submitProfile(session.tokenString(),
                            name.trim(), dob.trim(), address.trim(), idType,
                            eName.trim(), ePhone.trim())
                        session.refreshMe()
                        onDone()
                    }.onFailure { err = it.message ?: "Could not save your details." }
                    // Runs on success and failure alike, so the button never stays in its loading
                    // state.
                    saving = false
                }
            },
        )
        // Cancel appears only when the caller gives a handler and is disabled during a save.
        if (onCancel != null) {
            Spacer(Modifier.height(8.dp))
            GhostButton(label = "Cancel", onClick = onCancel, enabled = !saving,
                modifier = Modifier.fillMaxWidth())
        }
    }

    if (pickDob) {
        // The allowed range ends exactly 16 years before today and begins 100 years before it,
        // both measured in nptZone.
        val today = LocalDate.now(nptZone)
        // A blank or unparseable dob opens the dialog with no date preselected instead of
        // throwing.
        val initial = if (dob.isNullOrBlank()) null
        else runCatching { LocalDate.parse(dob) }.getOrNull()
        // onPick stores LocalDate.toString, the ISO form that LocalDate.parse above reads back.
        NgDateDialog(
            title = "Date of birth",
            date = initial,
            min = today.minusYears(100),
            max = today.minusYears(16),
            inputMode = true,
            onDismiss = { pickDob = false },
            onPick = { dob = it.toString(); pickDob = false },
        )
    }
}

/** The states a snap can be in before it is saved. */
internal enum class CrunchPhase { Compressing, Uploading }

/**
 * Pairs the current phase with a progress figure; nothing here keeps percent within 0 to 100.
 */
internal data class Crunch(val phase: CrunchPhase, val percent: Int)
// ─── STEP: the snap flow ──────────────────────────────────────────

internal fun humanMessage(cause: Throwable, fallback: String): String =
    when (val c = cause.cause) {
        is UnknownHostException ->
            "No connection to the KYC server. Check the network and try again."
        is SocketTimeoutException ->
            "The server took too long to respond. Try again in a moment."
        is javax.net.ssl.SSLHandshakeException ->
            "Secure connection could not be established. Check the device time/date."
        else -> c?.message?.takeIf { it.isNotBlank() } ?: fallback
    }

/**
 * Gives a one-shot 20 ms vibration at default amplitude, and does nothing when context is null.
 */
internal object Haptics {
    @Suppress("DEPRECATION")
    fun tap(context: android.content.Context?) {
        context ?: return
        // Android 12 and later get the vibrator through VibratorManager, and older versions use
        // VIBRATOR_SERVICE; the as? casts mean a missing service just skips the vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                as? VibratorManager)?.defaultVibrator
                ?.vibrate(VibrationEffect.createOneShot(20,
                    VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.VIBRATOR_SERVICE)
                as? Vibrator)?.vibrate(VibrationEffect.createOneShot(20,
                    VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
