package com.telriRen.gov.np.smsimport

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

/**
 * Handles the notification actions that add an SMS as expense or income.
 * Looks the SMS up in the pending inbox by hash and uploads it.
 */
class SmsActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val hash = intent.getStringExtra("sms_hash") ?: return
        // Any other kind value drops the intent.
        val kind = intent.getStringExtra("sms_kind")
            ?.takeIf { it == "expense" || it == "income" } ?: return
        val app = context.applicationContext
        val item = SmsImport.load(app).inbox.firstOrNull { it.hash == hash } ?: run {
            // Nothing pending with that hash any more — just drop the
            // notification so a stale card does not linger.
            SmsNotify.cancel(app, hash)
            return
        }

        // goAsync keeps the broadcast alive while the upload runs off the main thread; finally
        // always releases it.
        val pending = goAsync()
        backgroundScope.launch {
            try {
                // A thrown upload counts as failure and shows the failed notification.
                val results = runCatching { SmsImport.upload(app, listOf(item to kind)) }.getOrNull()
                val ok = results?.firstOrNull() == true
                if (ok) SmsNotify.added(app, item, kind) else SmsNotify.failed(app, item)
            } finally {
                pending.finish()
            }
        }
    }
}
