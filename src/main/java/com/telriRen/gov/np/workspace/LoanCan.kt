/*
 * Parses the server's per-loan ability object into boolean flags: from maps each snake_case key
 * onto its camelCase field, and the constructor defaults cover a null object.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONObject

/**
 * Ability flags parsed from the server's JSON; a missing object means
 * every flag is false.
 */
data class LoanCan(
    val acknowledge: Boolean = false,
    val dispute: Boolean = false,
    val recordRepayment: Boolean = false,
    val confirmRepayment: Boolean = false,
    val proposeSchedule: Boolean = false,
    val writeOff: Boolean = false,
    val reopen: Boolean = false,
    val remind: Boolean = false,
    val delete: Boolean = false,
) {
    companion object {
        fun from(o: JSONObject?): LoanCan {
            // A present object that lacks a key still yields false for that flag, because
            // optBoolean returns false when the key is absent or not convertible to a boolean.
            if (o == null) return LoanCan()
            return LoanCan(
                acknowledge = o.optBoolean("acknowledge"),
                dispute = o.optBoolean("dispute"),
                recordRepayment = o.optBoolean("record_repayment"),
                confirmRepayment = o.optBoolean("confirm_repayment"),
                proposeSchedule = o.optBoolean("propose_schedule"),
                writeOff = o.optBoolean("write_off"),
                reopen = o.optBoolean("reopen"),
                remind = o.optBoolean("remind"),
                delete = o.optBoolean("delete"),
            )
        }
    }
}
