package com.telriRen.gov.np.workspace

import org.json.JSONObject

/**
 * A draft loan instalment: a due date and an optional amount in paisa,
 * which is left out of the JSON when absent.
 */
data class LoanDraftItem(val dueOn: String, val amountPaisa: Long?) {
    /**
     * A null amount leaves out the amount_paisa key rather than writing a JSON null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("due_on", dueOn)
        .apply { amountPaisa?.let { put("amount_paisa", it) } }
}
