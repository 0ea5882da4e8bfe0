package com.telriRen.gov.np.workspace

/** Loan counts: lent, borrowed, settled and written off. */
data class LoanCounts(
    val lent: Long = 0,
    val borrowed: Long = 0,
    val settled: Long = 0,
    val writtenOff: Long = 0,
)
