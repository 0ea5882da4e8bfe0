package com.telriRen.gov.np.workspace

/** Budget progress for one category (totals in paisa). */
data class BudgetStatus(
  val category: String,
  val limitPaisa: Long,
  val spentPaisa: Long,
  val usedPct: Long,
  val over: Boolean,
  val recurring: Boolean,
)
