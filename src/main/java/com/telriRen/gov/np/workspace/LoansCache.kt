package com.telriRen.gov.np.workspace

/**
 * In-memory state of the loans screen.
 */
internal object LoansCache {
    /** Loaded lists, keyed by tab. */
    val lists = HashMap<String, LoanList>()

    /** The selected tab. */
    var tab = "lent"
}
