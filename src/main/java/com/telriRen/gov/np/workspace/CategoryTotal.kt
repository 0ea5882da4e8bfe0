package com.telriRen.gov.np.workspace

/** Totals for a single category (amount in paisa and entry count). */
data class CategoryTotal(val category: String, val amountPaisa: Long, val count: Long)
