package com.telriRen.gov.np.core

import android.content.Context
import android.webkit.CookieManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Per-user language across devices/installs.
 *
 * The chosen lang is mirrored to the server prefs so it follows the user onto
 * other devices and installs.
 *
 * Contract:
 *   GET  /v1/me/prefs  → { lang, lang_set_ms }
 *   PUT  /v1/me/prefs  ← { lang }
 *
 * TIMESTAMP RULE: reconcile adopts the SERVER value only when it is STRICTLY
 * NEWER than this install's `setMs`. If ours is newer, reconcile re-pushes our
 * local value instead.
 */
object LangSync {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only these codes are ever pushed or adopted from the server.
     */
    private val EXACT = setOf("en", "ne", "hi")

    private fun signedIn(): Boolean = !Api.sessionToken.isNullOrEmpty()

    /** Fire-and-forget: mirror a language change to the account; errors are ignored. */
    fun push(lang: String) {
        if (!signedIn() || lang !in EXACT) return
        scope.launch {
            // Failures are swallowed with no retry; a later reconcile re-pushes if our stamp is
            // newer.
            runCatching {
                Api.rawJson("PUT", "/v1/me/prefs", JSONObject().put("lang", lang).toString())
            }
        }
    }

    /** Loads the local language, then, when signed in, applies the server's choice
     *  if it is newer than this install's, or re-pushes ours if ours is newer. */
    suspend fun reconcile(ctx: Context) {
        AppLanguage.load(ctx)                       // local pref is always the baseline
        if (!signedIn()) return
        val json = withContext(Dispatchers.IO) {
            // A network or parse failure keeps the language loaded above.
            runCatching { JSONObject(Api.rawJson("GET", "/v1/me/prefs")) }.getOrNull()
        } ?: return
        // A missing, null or unsupported lang gives null, so the server value cannot be adopted.
        val serverLang = json.optString("lang").takeIf { !json.isNull("lang") && it in EXACT }
        // A missing or null stamp counts as 0, so any local stamp above 0 wins and is pushed.
        val serverMs   = if (json.isNull("lang_set_ms")) 0L else json.optLong("lang_set_ms", 0L)
        val ourMs      = AppLanguage.setMs
        when {
            // Strictly greater: equal stamps change nothing. Passing serverMs as the stamp makes
            // the next reconcile see equal values and do neither.
            serverLang != null && serverMs > ourMs -> withContext(Dispatchers.Main) {
                if (serverLang != AppLanguage.pref) {
                    AppLanguage.set(ctx, serverLang, fromServer = true, atMs = serverMs)
                }
            }
            ourMs > serverMs -> push(AppLanguage.lang)   // our choice is newer; converge the server to it
        }
    }

    /** Also write the diginpl.lang cookie so the portal WebView renders the same
     *  language as the app. Errors are ignored. */
    fun applyCookie(lang: String) {
        runCatching {
            val cm = CookieManager.getInstance()
            // Max-Age is in seconds: 31536000 = 365 × 86400, one year.
            cm.setCookie(
                "https://portal.example",
                "diginpl.lang=$lang; Domain=portal.example; Path=/; Max-Age=31536000; SameSite=Lax; Secure"
            )
            // Forces the cookie to storage now rather than on the next periodic sync.
            cm.flush()
        }
    }
}
