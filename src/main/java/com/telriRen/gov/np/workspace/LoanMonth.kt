/*
 * Holds eight paisa totals: lent, borrowed, repaid in and out, interest both ways, loss, forgiven.
 */
package com.telriRen.gov.np.workspace

data class LoanMonth(
    val lentPaisa: Long,
    val borrowedPaisa: Long,
    val repaidInPaisa: Long,
    val repaidOutPaisa: Long,
    val interestIncomePaisa: Long,
    val interestPaidPaisa: Long,
    val lossPaisa: Long,
    val forgivenPaisa: Long,
)
