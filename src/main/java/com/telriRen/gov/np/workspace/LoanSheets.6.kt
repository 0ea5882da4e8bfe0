package com.telriRen.gov.np.workspace

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.launch

/* ---- Shared sheet shell + labels -------------------------------- */

private val NoteMax = 500

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoanSheet(title: String, sub: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val c = paper()
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.card, contentColor = c.ink) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = c.ink)
            Text(sub, fontSize = 12.sp, color = c.ink3)
            content()
        }
    }
}

@Composable fun FieldLabel(text: String) = Text(text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = paper().ink2)

@Composable
private fun AmountField(rupee: String, onRupee: (String) -> Unit, label: String) {
    // Text passes through unfiltered. It is parsed only when Save is tapped.
    OutlinedTextField(
        value = rupee, onValueChange = onRupee, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        prefix = { Text("रू ", fontWeight = FontWeight.Bold) },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = RoundedCornerShape(12.dp), colors = wsFieldColors(),
    )
}

@Composable
private fun SubmitRow(submit: String, busy: Boolean, canSubmit: Boolean = true, destructive: Boolean = false, onCancel: () -> Unit, onSubmit: () -> Unit) {
    val c = paper()
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth().padding(top = 2.dp)) {
        // Disabled while a request runs, so Cancel cannot be pressed mid-save.
        OutlinedButton(onClick = onCancel, enabled = !busy, shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, c.stroke), modifier = Modifier.weight(1f)) { Text(nl("Cancel", "बन्द गर्नुहोस्", "रद्द करें"), color = c.ink2) }
        Button(onClick = onSubmit, enabled = canSubmit && !busy, shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (destructive) c.red else c.blue, contentColor = Color.White),
            modifier = Modifier.weight(1f)) {
            // While busy, the spinner replaces the label and both buttons are disabled.
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(submit, fontWeight = FontWeight.Bold)
        }
    }
}

private fun today(): String = Stats.todayIso()

/* ---- Add loan ---------------------------------------------------- */

@Composable
private fun AddLoanSheet(onDismiss: () -> Unit, onCreated: (Loan) -> Unit) {
    val c = paper()
    val me = rememberCurrentUserId()
    val scope = rememberCoroutineScope()
    var role by remember { mutableStateOf("lender") }
    var target by remember { mutableStateOf<Party?>(null) }
    var name by remember { mutableStateOf("") }
    val nameSeed = remember { mutableStateOf(false) }
    // Runs once, on the first composition. Target starts as null there, so the name starts empty.
    // Later target changes update the name through the field callbacks instead.
    if (!nameSeed.value) { name = target?.title ?: ""; nameSeed.value = true }
    var rupee by remember { mutableStateOf("") }
    var rate by remember { mutableStateOf("") }
    var purpose by remember { mutableStateOf("") }
    var issued by remember { mutableStateOf(Stats.todayIso()) }
    var due by remember { mutableStateOf("") }
    var installments by remember { mutableStateOf("0") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // One key is made per opened sheet and reused for every Save tap, including retries after a
    // failure, so repeated requests for this loan carry the same key.
    val idem = remember { LoanMath.newIdempotencyKey() }

    // A chosen person's title wins over the typed name. Typing a name clears the person, so the
    // two never disagree at submit time.
    val resolvedName = (target?.title ?: name).trim()
    val amountPaisa = Money.parseAmount(rupee)
    // A comma is accepted as the decimal separator and read as a dot, so "12,5" parses as 12.5.
    val rateNum = rate.replace(",", ".").trim().toDoubleOrNull()
    // Blank or unparsable input counts as 0, meaning a single lump sum.
    val installmentCount = installments.trim().toIntOrNull() ?: 0
    // Save stays disabled until this holds. A blank rate is allowed, but a rate outside 0 to 100
    // is not. Any installment count above zero needs a valid due date.
    val formValid = resolvedName.isNotEmpty() && (amountPaisa ?: 0L) > 0 &&
        (rateNum == null || rateNum in 0.0..100.0) && issued.isNotBlank() && (installmentCount == 0 || IsoDate.isValid(due))

    LoanSheet(
        title = nl("Log a loan", "ऋण दर्ता गर्नुहोस्", "ऋण दर्ज करें"),
        sub = nl("Record an informal loan you gave or took. Only you see it, until you invite someone.", "तपाईंले दिनुभएको वा लिनुभएको अनौपचारिक ऋण दर्ता गर्नुहोस्। आमन्त्रण नगरेसम्म तपाईंले मात्र देख्नुहुन्छ।", "अपने दिए या लिए अनौपचारिक ऋण दर्ज करें। आमंत्रित करने तक केवल आप ही देख सकते हैं।"),
        onDismiss = onDismiss,
    ) {
        FormError(err.value)
        RoleSegment(role) { role = it }
        // Picking a person copies their title into the name. Clearing the person empties it.
        FriendField(nl("Person", "व्यक्ति", "व्यक्ति"), target, { target = it; name = it?.title ?: "" }, me)
        LabeledField(nl("Name", "नाम", "नाम")) {
            OutlinedTextField(name, { name = it.take(SheetLabelMax); target = null }, Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(12.dp), colors = wsFieldColors())
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            LabeledField(nl("Amount (रू)", "रकम", "राशि"), Modifier.weight(1f)) {
                OutlinedTextField(rupee, { rupee = Money.sanitizeAmountInput(it) }, Modifier.fillMaxWidth(), singleLine = true, prefix = { Text("रू ", fontWeight = FontWeight.Bold) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), shape = RoundedCornerShape(12.dp), colors = wsFieldColors())
            }
            LabeledField(nl("Rate %", "ब्याज %", "ब्याज %"), Modifier.weight(1f)) {
                OutlinedTextField(rate, { rate = it.filter { c2 -> c2.isDigit() || c2 == '.' || c2 == ',' }.take(6); it }, Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), shape = RoundedCornerShape(12.dp), colors = wsFieldColors())
            }
        }
        LabeledField("", hint = nl("Optional", "वैकल्पिक", "वैकल्पिक")) { FieldLabel(nl("Purpose", "उद्देश्य", "उद्देश्य")) }.let {
            OutlinedTextField(purpose, { purpose = it.take(80) }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { FieldLabel(nl("Medical, remittance gap, business…", "स्वास्थ्य, बिदेश पठाउने, व्यापार…", "स्वास्थ्य, विदेश भेजने, व्यापार…")) }, shape = RoundedCornerShape(12.dp), colors = wsFieldColors())
        }
        // A null pick keeps the previous date, so the issue date cannot be blanked from here.
        LabeledField(nl("Given on", "दिएको मिति", "दिए जाने की तारीख")) { DateField(issued, "", { issued = it ?: issued }, today(), false) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // A null pick clears the due date, which is optional.
            DateField(due, nl("Next due (optional)", "अर्को किस्ता (वैकल्पिक)", "अगली किस्त (वैकल्पिक)"), { due = it ?: "" }, today(), true)
            LabeledField("", Modifier.weight(1f)) {
                OutlinedTextField(installments, { installments = it.filter(Char::isDigit).take(3) }, Modifier.fillMaxWidth(), singleLine = true, label = { FieldLabel(nl("Installments", "किस्ता", "किस्तें")) }, supportingText = { Text(nl("0 = one lump sum", "०=एकमुस्ट", "0 = एकमुश्त राशि"), fontSize = 11.sp) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(12.dp), colors = wsFieldColors())
            }
        }
        // The notice applies only when the user borrowed from a chosen person.
        if (target != null && role == "borrower")
            Text(nl("${target!!.title} will be asked to confirm. The balance is the record of who owes whom.", "${target!!.title} लाई पुष्टि गर्न भनिनेछ। शेष नै लिने-दिनेको विवरण हो।", "${target!!.title} से पुष्टि करने को कहा जाएगा। बकाया राशि का आधिकारिक विवरण।"), fontSize = 12.sp, color = c.ink3, lineHeight = 17.sp)
        SubmitRow(nl("Save loan", "ऋण सुरक्षित गर्नुहोस्", "ऋण सहेजें"), busy.value, formValid, false, onDismiss) {
            err.value = null
            // The form is checked again on tap. If that check returns a message, it is shown and
            // nothing is sent.
            val check = LoanMath.validateAdd(resolvedName, amountPaisa, target, role, issued, due, rate, installments = installmentCount)
            if (check != null) err.value = check
            else { busy.value = true; scope.launch {
                try {
                    // Save is disabled unless the amount parsed to a positive value, so it is set
                    // here. A blank rate is sent as null, and an installment count of 0 as null.
                    val created = LoanRepo.createLoan(role, resolvedName, purpose, amountPaisa!!, target?.userId, issued, rate.trim().ifBlank { null }, due, idem, installmentCount.takeIf { it > 0 })
                    onCreated(created)
                } catch (e: Exception) { err.value = Sess.friendly(e, nl("Could not log this loan.", "यो ऋण दर्ता गर्न सकिएन।", "यह ऋण दर्ज नहीं हो पाया।")) } finally { busy.value = false }
            } }
        }
    }
}

@Composable private fun LabeledField(label: String, modifier: Modifier = Modifier, hint: String? = null, content: @Composable () -> Unit) =
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) { FieldLabel(label); content() }

/* ---- Record repayment -------------------------------------------- */

@Composable
fun RepaymentSheet(loan: Loan, onDismiss: () -> Unit, onDone: (Loan) -> Unit) {
    val p = paper()
    val scope = rememberCoroutineScope()
    // What is still open once repayments awaiting confirmation are taken off.
    val left = (loan.outstandingPaisa - loan.pendingPaisa).coerceAtLeast(0L)
    // Prefill with the next installment when it fits, else with everything left.
    val prefill = loan.nextDue?.let { nd -> nd.amountPaisa.coerceAtMost(left).takeIf { it > 0L } } ?: left
    // Example: with 10000 outstanding and 3000 pending, left is 7000. A next installment of 9000
    // is cut to 7000, and one of 5000 stays 5000. When nothing is left, the field starts empty.
    var amount by remember { mutableStateOf(if (prefill > 0L) Money.paisaToInput(prefill) else "") }
    var paidOn by remember { mutableStateOf(Stats.todayIso()) }
    var note by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val idem = remember { LoanMath.newIdempotencyKey() }
    // Only a borrower's repayment to a linked party needs that party to confirm it.
    val needsConfirm = loan.party.linked && loan.role == "borrower"

    LoanSheet(
        title = nl("Record repayment", "भुक्तानी राख्नुहोस्", "भुगतान दर्ज करें"),
        sub = nl(
            "${lmoney(loan.outstandingPaisa)} outstanding with ${loan.party.title}",
            "${loan.party.title} सँग ${lmoney(loan.outstandingPaisa)} बाँकी",
            "${loan.party.title} के साथ ${lmoney(loan.outstandingPaisa)} बकाया",
        ),
        onDismiss = onDismiss,
    ) {
        AmountField(amount, { amount = it }, nl("Amount repaid", "तिरेको रकम", "चुकाई गई राशि"))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val nextDue = loan.nextDue
            // The chip is shown only when the next installment is positive and fits within what is
            // left.
            if (nextDue != null && nextDue.amountPaisa in 1L..left) {
                WsChip(false, { amount = Money.paisaToInput(loan.nextDue!!.amountPaisa) }) {
                    Text(nl("Next due", "अर्को किस्ता", "अगली किस्त"), fontSize = 12.sp, color = p.ink2)
                }
            }
            if (left > 0L) {
                WsChip(false, { amount = Money.paisaToInput(left) }) {
                    Text(nl("All remaining", "सबै बाँकी", "पूरा बकाया"), fontSize = 12.sp, color = p.ink2)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            FieldLabel(nl("Paid on", "तिरेको मिति", "भुगतान तिथि"))
            Spacer(Modifier.weight(1f))
            // A null pick is ignored, so the last chosen date stays.
            DateField(paidOn, "", { if (it != null) paidOn = it }, Stats.todayIso())
        }
        OutlinedTextField(
            value = note, onValueChange = { note = it.take(NoteMax) }, modifier = Modifier.fillMaxWidth(),
            label = { Text(nl("Note (optional)", "टिप्पणी (वैकल्पिक)", "नोट (वैकल्पिक)")) },
            maxLines = 3, shape = RoundedCornerShape(12.dp), colors = wsFieldColors(),
        )
        if (needsConfirm)
            Text(nl("${loan.party.title} will be asked to confirm this.", "${loan.party.title} लाई यो पुष्टि गर्न भनिनेछ।", "${loan.party.title} से इसकी पुष्टि करने को कहा जाएगा।"), fontSize = 12.sp, color = p.ink3)
        FormError(err)
        SubmitRow(nl("Save", "सुरक्षित गर्नुहोस्", "सहेजें"), busy, onCancel = onDismiss) {
            err = null
            val paisa = Money.parseAmount(amount)
            if (paisa == null) err = nl("Enter the amount.", "रकम लेख्नुहोस्।", "राशि दर्ज करें।")
            else if (paisa > loan.outstandingPaisa) err = nl(
                "That is more than the ${lmoney(loan.outstandingPaisa)} outstanding.",
                "यो बाँकी ${lmoney(loan.outstandingPaisa)} भन्दा बढी हो।",
                "यह बकाया ${lmoney(loan.outstandingPaisa)} से अधिक है।",
            )
            else { busy = true; scope.launch {
                try {
                    // Uses the key remembered when the sheet opened, so a retry after an error
                    // sends the same key as the first attempt.
                    onDone(LoanRepo.recordRepayment(loan.id, paisa, paidOn, note, idem))
                } catch (e: Exception) { err = Sess.friendly(e, nl("Could not record this repayment.", "यो भुक्तानी राख्न सकिएन।", "यह भुगतान दर्ज नहीं हो पाया।")) } finally { busy = false }
            } }
        }
    }
}
