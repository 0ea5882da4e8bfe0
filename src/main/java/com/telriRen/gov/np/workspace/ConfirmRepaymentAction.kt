/*
 * Asks LoansApi to confirm one repayment, identified by its loan id and repayment id.
 */
package com.telriRen.gov.np.workspace

suspend fun confirmRepaymentAction(loan: Loan, repayment: LoanRepayment) = LoansApi.confirmRepayment(loan.id, repayment.id)
