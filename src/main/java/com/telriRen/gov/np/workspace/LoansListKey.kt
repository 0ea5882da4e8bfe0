package com.telriRen.gov.np.workspace

/** Maps a row index to the key of the loan at that index. */
internal class loansListKey(private val key: (Loan) -> Any, private val items: List<Loan>) : (Int) -> Any {
    /**
     * i must index items, or the lookup throws out of range.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
