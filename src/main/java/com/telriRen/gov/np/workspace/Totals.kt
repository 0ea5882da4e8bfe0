/*
 * Holds money totals in paisa for income, expense and savings, plus a count.
 */
package com.telriRen.gov.np.workspace

data class Totals(val incomePaisa: Long, val expensePaisa: Long,
                  val savingsPaisa: Long, val count: Long)
