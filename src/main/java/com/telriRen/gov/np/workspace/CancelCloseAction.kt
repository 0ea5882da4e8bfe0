/*
 * Wraps loanActionClose(state) as a no-argument function object usable as a callback.
 */
package com.telriRen.gov.np.workspace

private class CancelCloseAction(
    private val state: LoanActionState,
) : () -> Unit {
    override fun invoke() {
        loanActionClose(state)
    }
}
