package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.nl
import kotlinx.coroutines.launch

private fun repaymentSheetLambda85(state: MutableState<String>): String {
    return state.value
}

internal fun repaymentSheetLambda88(state: MutableState<String>): String {
    return state.value
}

internal fun repaymentSheetLambda91(state: MutableState<String>): String {
    return state.value
}

private fun repaymentSheetLambda94(state: MutableState<String>): String {
    return state.value
}

private fun repaymentSheetLambda97(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun repaymentSheetLambda98(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


/** Asks for a reason and passes it to [onSubmit]; a blank reason is only allowed when not [required]. */
@Composable
fun ReasonSheet(
    title: String, sub: String, cta: String, danger: Boolean, required: Boolean,
    onDismiss: () -> Unit, onSubmit: suspend (String) -> Loan, onDone: (Loan) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    fun submit() {
        // Busy is set and the old error cleared before launching, so the row shows busy on this
        // same frame instead of after the coroutine starts.
        reasonSheetLambda109(busy, true)
        reasonSheetLambda106(err, null)
        scope.launch {
            reasonSheetSubmit(onDone, onSubmit, reason, err, busy)
        }
    }
    LoanSheet(title, sub, onDismiss) {
        // Input is cut to 500 characters as it is typed, so a longer paste keeps only its first
        // 500.
        OutlinedTextField(
            value = reasonSheetLambda102(reason), onValueChange = { reasonSheetLambda103(reason, it.take(500)) },
            modifier = Modifier.fillMaxWidth(), label = { ReasonSheetLabel(required) }, singleLine = false,
            maxLines = 5, minLines = 2, shape = RoundedCornerShape(12.dp), colors = wsFieldColors(),
        )
        FormError(reasonSheetLambda105(err))
        // With required set, the button stays disabled until the reason holds a non-whitespace
        // character; otherwise an empty reason may be sent.
        SubmitRow(
            label = cta, busy = reasonSheetLambda108(busy), enabled = !required || reasonSheetLambda102(reason).isNotBlank(),
            danger = danger, onDismiss = onDismiss, onClick = ::submit,
        )
    }
}

internal fun reasonSheetLambda102(state: MutableState<String>): String {
    return state.value
}

private fun reasonSheetLambda105(state: MutableState<String?>): String? {
    return state.value
}

private fun reasonSheetLambda108(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun reasonSheetLambda109(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private suspend fun reasonSheetSubmit(
    onDone: (Loan) -> Unit,
    onSubmit: suspend (String) -> Loan,
    reason: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) = try {
    // onDone runs only when onSubmit returns a Loan; a RuntimeException skips it and leaves the
    // sheet open with the error text.
    onDone(onSubmit(reasonSheetLambda102(reason)))
} catch (_: RuntimeException) {
    reasonSheetLambda106(
        err,
        nl(
            "Saved, but couldn't send to the office. Try again.",
            "सुरक्षित भयो, कार्यालयमा पठाउन सकिएन। पुन: प्रयास गर्नुहोस्।",
            "सेव हुआ, दफ़्तर तक नहीं पहुँच पाया। फिर कोशिश करें।"
        )
    )
} finally {
    // Runs on success and on failure, so the submit row never stays stuck in its busy state.
    reasonSheetLambda109(busy, false)
}


/** Correct the amount or note of a loan and resend it for acknowledgement. */
@Composable
fun ReopenSheet(loan: Loan, onDismiss: () -> Unit, onDone: (Loan) -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded from the loan's stored paisa so the user edits the current amount rather than typing
    // it again.
    val amount = remember { mutableStateOf(Money.paisaToInput(loan.amountPaisa)) }
    val note = remember { mutableStateOf(loan.note) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    fun submit() {
        // A null parse stops here: no coroutine is launched and busy is left untouched, so the
        // user can correct the field and retry.
        val paisa = Money.parseAmount(reopenSheetLambda112(amount))
        if (paisa == null) {
            reopenSheetLambda119(
                err, nl(
                    "Enter the amount.", "रकम लेख्नुहोस्।", "राशि दर्ज करें।"
                )
            )
            return
        }
        reopenSheetLambda122(busy, true)
        reopenSheetLambda119(err, null)
        scope.launch {
            reopenSheetSubmit(onDone, loan, paisa, note, err, busy)
        }
    }
    // The subtitle appears only when the loan carries a reason, quoting it back to the user.
    LoanSheet(nl(
        "Correct and resend",
        "सच्याएर फेरि पठाउनुहोस्",
        "सुधार कर फिर से भेजें"
    ),
        loan.reason?.let {
            nl(
                "They said: $it", "उहाँले भन्नुभयो: $it", "उन्होंने कहा: $it"
            )
        },
        onDismiss) {
        AmountField(
            reopenSheetLambda112(amount), { reopenSheetLambda113(amount, it) },
            nl(
                "Amount", "रकम", "राशि"
            ))
        // The note follows the same 500-character cap, shown over at most 3 lines.
        OutlinedTextField(
            reopenSheetLambda115(note), { reopenSheetLambda116(note, it.take(500)) },
            Modifier.fillMaxWidth(), label = { ReasonSheetLabel() }, singleLine = false, maxLines = 3,
            shape = RoundedCornerShape(12.dp), colors = wsFieldColors(),
        )
        FormError(reopenSheetLambda118(err))
        SubmitRow(
            nl(
                "Resend for acknowledgement",
                "स्वीकृतिका लागि फेरि पठाउनुहोस्",
                "स्वीकृति के लिए फिर भेजें"
            ), reopenSheetLambda121(busy), onDismiss = onDismiss, onClick = ::submit,
        )
    }
}

private fun reopenSheetLambda112(state: MutableState<String>): String {
    return state.value
}

internal fun reopenSheetLambda115(state: MutableState<String>): String {
    return state.value
}

private fun reopenSheetLambda118(state: MutableState<String?>): String? {
    return state.value
}

private fun reopenSheetLambda121(state: MutableState<Boolean>): Boolean {
    return state.value
}

private suspend fun reopenSheetSubmit(
    onDone: (Loan) -> Unit,
    loan: Loan,
    paisa: Long,
    note: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) = try {
    // The note is read from state when this call runs, with the amount parsed before the launch.
    onDone(LoanRepo.reopenLoan(loan.id, paisa, note.value))
} catch (_: RuntimeException) {
    reopenSheetLambda119(
        err,
        nl(
            "Saved, but couldn't send to the office. Try again.",
            "सुरक्षित भयो, कार्यालयमा पठाउन सकिएन। पुन: प्रयास गर्नुहोस्।",
            "सेव हुआ, दफ़्तर तक नहीं पहुँच पाया। फिर कोशिश करें।"
        )
    )
} finally {
    // Cleared in every outcome, matching the set in submit.
    reopenSheetLambda122(busy, false)
}
