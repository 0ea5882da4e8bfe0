package com.telriRen.gov.np.ui.screens.hub

import com.telriRen.gov.np.workspace.Loan

/** Ascending by days until the next due date; a loan without one counts as 0 days. */
class NextDueComparator : Comparator<Loan> {
  /**
   * Loans without a due date sort together with those at 0 days.
   */
  override fun compare(a: Loan, b: Loan): Int =
    compareValues(a.nextDue?.days ?: 0L, b.nextDue?.days ?: 0L)
}
