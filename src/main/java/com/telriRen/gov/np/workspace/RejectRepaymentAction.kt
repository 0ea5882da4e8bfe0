/*
 * Asks LoansApi to reject one repayment, identified by its loan id and repayment id.
 */
package com.telriRen.gov.np.workspace

suspend fun rejectRepaymentAction(loan: Loan, repayment: LoanRepayment) = LoansApi.rejectRepayment(loan.id, repayment.id)
