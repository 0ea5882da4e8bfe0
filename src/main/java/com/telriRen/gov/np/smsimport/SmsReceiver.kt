package com.telriRen.gov.np.smsimport

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlinx.coroutines.launch

/**
 * Receiver for new SMS.
 *
 * When SMS import is available and enabled, the message parts are grouped by sender,
 * joined into one body per sender and handed to [SmsImport.ingest] in the background.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // This is checked before reading PDUs, so a disabled import does no work.
        if (!SmsImport.available || !SmsImport.load(context).enabled) return

        // Malformed PDUs can throw, and the broadcast is then dropped.
        val messages = runCatching {
            Telephony.Sms.Intents.getMessagesFromIntent(intent)
        }.getOrNull() ?: return
        if (messages.isEmpty()) return

        // Parts of one message share the originating address.
        val groups = messages
            .filterNotNull()
            .groupBy { it.originatingAddress.orEmpty() }

        // goAsync keeps the broadcast alive past onReceive. finish must run even if ingest throws,
        // hence the finally.
        val pending = goAsync()
        backgroundScope.launch {
            try {
                for ((sender, parts) in groups) {
                    // Parts without a sender were grouped under the empty key and are skipped.
                    if (sender.isEmpty()) continue
                    val body = parts.joinToString(separator = "") { it.messageBody.orEmpty() }
                    // The first part's timestamp, or now when it is missing.
                    val receivedAt = parts.first().timestampMillis.takeIf { it > 0 }
                        ?: System.currentTimeMillis()
                    // Uses the application context, which outlives this receiver call.
                    SmsImport.ingest(
                        context.applicationContext,
                        sender,
                        body,
                        receivedAt,
                        true,
                    )
                }
            } finally {
                pending.finish()
            }
        }
    }
}
