package com.telriRen.gov.np.workspace

/** Maps a row index to the content type of the loan at that index. */
internal class loansListContentType(private val contentType: (Loan) -> Any?, private val items: List<Loan>) : (Int) -> Any? {
    /**
     * i must index items, or the lookup throws out of range.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
