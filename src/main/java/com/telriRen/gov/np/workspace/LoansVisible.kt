package com.telriRen.gov.np.workspace

/**
 * Tracks whether the loans screen is open and which loan it shows.
 */
object LoansVisible {
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile
    var screenOpen: Boolean = false

    @Volatile
    var loanId: String? = null
}
