package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

import kotlinx.coroutines.launch

@Composable
fun ProposeScheduleSheet(loan: Loan, onDismiss: () -> Unit, onDone: (Loan) -> Unit) {
    val p = paper()
    val scope = rememberCoroutineScope()
    val open = loan.schedule.filter { it.status != "paid" }
    // Seeded once, since remember has no key, so a changed loan does not reseed the rows. A partly
    // paid instalment carries only its unpaid part: 50000 due with 20000 paid gives 30000.
    val rows = remember {
        if (open.isEmpty()) {
            // With nothing left open, start from one row due 30 days from today.
            mutableStateListOf(SchedRow(dueOn = LoanMath.plusDays(Stats.todayIso(), 30L)))
        } else {
            // The last open instalment gets no fixed amount.
            schedRowsFrom(open.mapIndexed { i, it ->
                it.dueOn to if (i == open.lastIndex) null else it.amountPaisa - it.paidPaisa
            })
        }
    }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Unlinked parties, or loans still awaiting acknowledgement, take the new schedule directly.
    val applied = !loan.party.linked || loan.state == "pending_ack"
    LoanSheet(
        nl(
            "Change schedule",
            "\u0924\u093e\u0932\u093f\u0915\u093e \u092c\u0926\u0932\u094d\u0928\u0941\u0939\u094b\u0938\u094d",
            "\u0905\u0928\u0941\u0938\u0942\u091a\u0940 \u092c\u0926\u0932\u0947\u0902"
        ),
        nl(
            "Covers the " + lmoney(loan.outstandingPaisa) + " still outstanding.",
            "\u092c\u093e\u0901\u0915\u0940 " + lmoney(loan.outstandingPaisa) + " \u0915\u093e \u0932\u093e\u0917\u093f\u0964",
            "\u092c\u0915\u093e\u092f\u093e " + lmoney(loan.outstandingPaisa) + " \u0915\u0947 \u0932\u093f\u090f\u0964"
        ),
        onDismiss,
    ) {
        // The outstanding sum is passed only for interest-free loans. With interest there is no
        // fixed total to match.
        ScheduleEditor(rows, if (loan.interestBps > 0) null else loan.outstandingPaisa, null)
        if (!applied) {
            Text(
                nl(
                    loan.party.title + " will be asked to accept the new schedule.",
                    loan.party.title + " \u0932\u093e\u0908 \u0928\u092f\u093e\u0901 \u0924\u093e\u0932\u093f\u0915\u093e \u0938\u094d\u0935\u0940\u0915\u093e\u0930 \u0917\u0930\u094d\u0928 \u092d\u0928\u093f\u0928\u0947\u091b\u0964",
                    loan.party.title + " \u0938\u0947 \u0928\u0908 \u0905\u0928\u0941\u0938\u0942\u091a\u0940 \u0938\u094d\u0935\u0940\u0915\u093e\u0930 \u0915\u0930\u0928\u0947 \u0915\u094b \u0915\u0939\u093e \u091c\u093e\u090f\u0917\u093e\u0964"
                ),
                color = p.ink3, fontSize = 12.sp,
            )
        }
        FormError(err)
        val label = if (applied) nl(
            "Save schedule",
            "\u0924\u093e\u0932\u093f\u0915\u093e \u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 \u0917\u0930\u094d\u0928\u0941\u0939\u094b\u0938\u094d",
            "\u0905\u0928\u0941\u0938\u0942\u091a\u0940 \u0938\u0939\u0947\u091c\u0947\u0902"
        ) else nl(
            "Send proposal",
            "\u092a\u094d\u0930\u0938\u094d\u0924\u093e\u0935 \u092a\u0920\u093e\u0909\u0928\u0941\u0939\u094b\u0938\u094d",
            "\u092a\u094d\u0930\u0938\u094d\u0924\u093e\u0935 \u092d\u0947\u091c\u0947\u0902"
        )
        SubmitRow(label, busy, onCancel = onDismiss) {
            // These match the editor's arguments, so the checks here agree with what the editor
            // showed.
            val (items, e) = schedToItems(rows, if (loan.interestBps > 0) null else loan.outstandingPaisa, null)
            // A validation error returns before busy is set, so no request is made.
            if (e != null) {
                err = e
                return@SubmitRow
            }
            busy = true
            err = null
            scope.launch {
                // runCatching also catches a failure thrown by onDone. Busy is cleared after
                // either outcome.
                runCatching { onDone(LoanCloud.proposeSchedule(loan, items)) }
                    .onFailure { err = it.message ?: "Couldn't send that." }
                busy = false
            }
        }
    }
}
