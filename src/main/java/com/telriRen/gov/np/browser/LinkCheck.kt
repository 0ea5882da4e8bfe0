package com.telriRen.gov.np.browser

import android.util.Base64
import com.telriRen.gov.np.core.Api
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Server-side threat check for a link.
 *
 * Endpoint: GET /v1/links/check?u=<base64url(url)>.
 *
 *   - the URL is sent as base64url (no padding) — NO_WRAP|NO_PADDING|URL_SAFE.
 *   - on a network error, a missing session or a non-2xx reply the verdict is Unknown
 *   - results are cached client-side for 30 min
 *   - every parse step below is null/odd-tolerant; unparsable bodies become Unknown.
 */
object LinkCheck {

    enum class Verdict { Safe, Suspicious, Dangerous, Unknown }

    class Result(
        val verdict: Verdict,
        val reasons: List<String>,
        val finalHost: String?,   // where a shortened link really leads
    )

    /**
     * 30 × 60,000 ms = 1,800,000 ms, which is the 30-minute lifetime of a cached result.
     */
    private const val TTL_MS = 30 * 60_000L
    /**
     * Keyed by the exact URL string. HashMap isn't thread-safe, so every access goes through
     * synchronized(cache).
     */
    private val cache = HashMap<String, Pair<Long, Result>>()

    /**
     * Keeps the pinning of Api.pinnedClient(). callTimeout caps the whole call, connect through
     * body, at 6 s.
     */
    private val client: OkHttpClient by lazy {
        Api.pinnedClient().newBuilder()
            .callTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Runs on the IO dispatcher because execute() blocks. The cache is read before the session
     * check, so a cached verdict is returned even while signed out.
     */
    suspend fun check(url: String): Result = withContext(Dispatchers.IO) {
        // Over-long URLs are reported as invalid without a request.
        if (url.length > 2048) return@withContext Result(Verdict.Suspicious, listOf("invalid_url"), null)
        // The lock covers only the map lookup, not the request. Two concurrent checks of one URL
        // can both go to the server, and the later write wins.
        synchronized(cache) {
            cache[url]?.let { (ts, res) ->
                if (System.currentTimeMillis() - ts < TTL_MS) return@withContext res
            }
        }
        // The session token is sent explicitly; without one there is nothing to ask.
        val token = Api.sessionToken ?: return@withContext Result(Verdict.Unknown, emptyList(), null)
        // URL-safe base64 without padding or line breaks, so it fits in a query parameter.
        val b64 = Base64.encodeToString(
            url.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE,
        )
        val req = Request.Builder()
            .url("${Api.baseUrl()}/v1/links/check?u=$b64")
            .header("Authorization", "Bearer $token").get().build()
        // Timeouts and IO errors thrown by execute() or body reading become Unknown here instead
        // of escaping.
        val result = runCatching {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) Result(Verdict.Unknown, emptyList(), null)
                else parse(resp.body?.string().orEmpty())
            }
        }.getOrElse { Result(Verdict.Unknown, emptyList(), null) }
        // Unknown results are not cached, so the link is asked about again next time. The
        // over-long and no-session early returns are never cached.
        if (result.verdict != Verdict.Unknown) synchronized(cache) { cache[url] = System.currentTimeMillis() to result }
        result
    }

    /**
     * Map one reason token to a friendly sentence, or null to hide it. Tokens arrive in
     * two shapes — a bare code ("ip_literal") or a code with a value after a colon
     * ("similar_to:facebook.com", "brand_in_subdomain:paypal"). Unknown codes are hidden.
     */
    fun explain(reason: String): String? {
        // Only the first colon splits. "similar_to:facebook.com" gives kind "similar_to" and value
        // "facebook.com". "ip_literal" gives value null, and "a:b:c" gives value "b:c".
        val kind = reason.substringBefore(':')
        val value = reason.substringAfter(':', "").takeIf { it.isNotBlank() }
        return when (kind) {
            "scheme_not_allowed" -> "This kind of link can run code or open files on your phone."
            "credentials_in_url" -> "The address hides a user name before the real site."
            "ip_literal" -> "The address is a bare IP number instead of a name."
            "mixed_script" -> "The address mixes alphabets, a common look-alike trick."
            "lookalike" -> "The address imitates ${value ?: "a well-known site"} using look-alike letters."
            "similar_to" -> "The address is one letter away from ${value ?: "a well-known site"}."
            "punycode" -> "The address uses international characters that can imitate other sites."
            "private_address" -> "The link points into a private network."
            "localhost" -> "The link points into a private network."
            "deep_subdomain" -> "The address has an unusually long chain of names."
            "unusual_port" -> "The link uses an unusual network port."
            "risky_tld" -> "The site uses a domain ending often used for scams."
            "not_https" -> "The connection isn't encrypted."
            "brand_in_subdomain" -> "The address puts ${value ?: "a well-known name"} in front of a different site."
            "invalid_url" -> "The address is malformed."
            "shortener" -> "This is a shortened link; it was followed to its destination."
            "blocklisted" -> "This site is on a list of known harmful sites."
            "redirect_to_private" -> "The link redirects into a private network."
            "excessive_redirects" -> "The link bounces through many redirects."
            "unreachable" -> "The site couldn't be reached for checking."
            else -> null
        }
    }

    /**
     * Catching Throwable turns non-object bodies and any other parse failure into Unknown.
     */
    fun parse(body: String): Result = try {
        val j = JSONObject(body)
        // A missing verdict reads as "" and maps to Unknown. lowercase() is locale-independent, so
        // "SAFE" matches.
        val verdict = when (j.optString("verdict").lowercase()) {
            "safe" -> Verdict.Safe
            "suspicious" -> Verdict.Suspicious
            "dangerous" -> Verdict.Dangerous
            else -> Verdict.Unknown
        }
        // Blank entries are dropped, and a missing or non-array "reasons" gives an empty list.
        val reasons = j.optJSONArray("reasons")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()
        val host = j.optString("final_host").takeIf { it.isNotBlank() }
        Result(verdict, reasons, host)
    } catch (_: Throwable) {
        Result(Verdict.Unknown, emptyList(), null)
    }
}
