package com.telriRen.gov.np.browser

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telriRen.gov.np.notes.NotesKeys
import com.telriRen.gov.np.notes.NotesRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives save-note broadcasts and writes the clip into Notes, or queues it while the
 * vault is locked so [importPending] can store it after unlocking.
 */
class BrowserBridgeReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != ACTION_SAVE_NOTE) return
        // Missing extras become empty strings. Title, URL and body are cut to 200, 2048 and
        // 200,000 characters.
        val title = intent.getStringExtra("title").orEmpty().take(200)
        val url = intent.getStringExtra("url").orEmpty().take(2048)
        val body = intent.getStringExtra("body").orEmpty().take(200_000)
        // Only an http(s) provenance link reaches the vault.
        if (!SafeLinks.isHttps(url) && SafeLinks.schemeOf(url) != "http") return
        // goAsync keeps the broadcast alive while the IO work runs. The finally block calls
        // finish() on every path, including failures.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                NotesRepo.init(ctx)
                if (NotesKeys.hasKey()) {
                    NotesRepo.create(title, body, "web", url)
                } else {
                    // Vault locked: queue the clip in prefs until [importPending] runs after
                    // the next unlock. Bounded to 50 clips.
                    val prefs = ctx.getSharedPreferences("notes_pending_clips", Context.MODE_PRIVATE)
                    // Unparseable stored JSON is replaced by an empty array, discarding clips
                    // queued earlier.
                    val arr = try { org.json.JSONArray(prefs.getString("clips", "[]")) } catch (_: Throwable) { org.json.JSONArray() }
                    // At 50 queued clips, new clips are dropped and older ones kept. A queued body
                    // is cut further, to 60,000 characters.
                    if (arr.length() < 50) {
                        arr.put(org.json.JSONObject().put("t", title).put("u", url).put("b", body.take(60_000)))
                    }
                    prefs.edit().putString("clips", arr.toString()).apply()
                }
            } catch (_: Throwable) { /* never crash on a bad clip */ } finally { pending.finish() }
        }
    }

    companion object {
        const val ACTION_SAVE_NOTE = "com.telriRen.gov.np.browser.SAVE_NOTE"
        const val EXTRA_BODY = "body"
        const val EXTRA_TITLE = "title"
        const val EXTRA_URL = "url"
        private const val PENDING = "notes_pending_clips"

        /** Import clips queued while the vault was locked. */
        suspend fun importPending(ctx: Context) {
            // While still locked, the queue is left untouched for a later call.
            if (!NotesKeys.hasKey()) return
            val prefs = ctx.getSharedPreferences("notes_pending_clips", Context.MODE_PRIVATE)
            val raw = prefs.getString("clips", null) ?: return
            // commit() writes synchronously, so a crash partway through the loop loses the
            // remaining clips rather than importing them twice.
            prefs.edit().remove("clips").commit()   // clear first (at-most-once delivery)
            val arr = try { org.json.JSONArray(raw) } catch (_: Throwable) { return }
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                try { NotesRepo.create(o.optString("t"), o.optString("b"), "web", o.optString("u")) }
                catch (_: Throwable) { /* skip a bad clip */ }
            }
        }
    }
}
