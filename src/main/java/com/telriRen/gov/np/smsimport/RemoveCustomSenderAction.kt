package com.telriRen.gov.np.smsimport

import android.content.Context

// Removes the given custom sender from the saved import state.
internal class RemoveCustomSenderAction(
    private val ctx: Context,
    private val c: CustomSender,
) : () -> Unit {
    override fun invoke() {
        // Matches c by equality; an absent sender leaves customSenders unchanged.
        SmsImport.update(ctx) { s -> s.copy(customSenders = s.customSenders - c) }
    }
}
