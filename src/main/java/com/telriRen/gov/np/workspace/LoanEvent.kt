package com.telriRen.gov.np.workspace

/** One event in a loan's history. */
data class LoanEvent(val id: String, val kind: String, val by: String, val ts: Long, val detail: String)
