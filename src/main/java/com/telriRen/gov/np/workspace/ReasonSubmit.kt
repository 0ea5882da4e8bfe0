package com.telriRen.gov.np.workspace

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl

/** Submit the pending action with the given reason and hand the
 * resulting loan to [onDone]. On failure the error text is shown;
 * [busy] is always cleared. */
internal suspend fun reasonSubmit(
    text: String,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    onSubmit: suspend (String) -> Loan,
    onDone: (Loan) -> Unit,
) {
    try {
        // Failures from either onSubmit or onDone land in the same catch and show the same
        // message.
        onDone(onSubmit(text))
    } catch (e: Exception) {
        // The fallback names no specific action, since onSubmit can be any action the caller
        // passes.
        err.value = wsErrorText(
            e,
            nl("That didn't work. Try again.", "भएन। फेरि प्रयास गर्नुहोस्।", "नहीं हो सका। फिर से प्रयास करें।"),
        )
    } finally {
        busy.value = false
    }
}
