package com.telriRen.gov.np.workspace

/** Per-day income/expense totals in paisa, keyed by date. */
data class DailyTotal(val date: String, val incomePaisa: Long, val expensePaisa: Long)
