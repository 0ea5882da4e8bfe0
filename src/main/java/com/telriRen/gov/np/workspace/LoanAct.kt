/*
 * Lists nine loan actions; LoanActionState pairs one with a loan.
 */
package com.telriRen.gov.np.workspace

/** Typed lifecycle action. */
enum class LoanAct {
    Remind,
    Repay,
    WriteOff,
    BadDebt,
    Reopen,
    Mute,
    Delete,
    Dispute,
    Propose,
}
