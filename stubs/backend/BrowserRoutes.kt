/** Stand-in for the in-app browser's link check (GET /v1/links/check?u=<base64url>): judges the address from its own parts. */
package backend

import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/** The reasons LinkCheck.explain knows that can be read off an address itself, and the verdict they add up to. */
internal fun linkVerdict(url: String): Pair<String, List<String>> {
    val u = runCatching { URI(url) }.getOrNull() ?: return "suspicious" to listOf("invalid_url")
    val host = u.host?.lowercase().orEmpty()
    val reasons = buildList {
        if (u.scheme?.lowercase() !in setOf("http", "https")) add("scheme_not_allowed")
        if (!u.rawUserInfo.isNullOrEmpty()) add("credentials_in_url")
        if (host.matches(Regex("[0-9.]+")) || host.startsWith("[")) add("ip_literal")
        if (host == "localhost" || host.endsWith(".localhost")) add("localhost")
        if (host.split('.').any { it.startsWith("xn--") }) add("punycode")
        if (host.count { it == '.' } >= 4) add("deep_subdomain")
        if (u.port != -1 && u.port != 80 && u.port != 443) add("unusual_port")
        if (u.scheme?.lowercase() == "http") add("not_https")
    }
    val verdict = when {
        reasons.any { it in setOf("credentials_in_url", "scheme_not_allowed") } -> "dangerous"
        reasons.any { it != "not_https" } -> "suspicious"
        else -> "safe"
    }
    return verdict to reasons
}

internal fun Backend.browserRoutes(c: Backend.Call, me: String): MockResponse? {
    if (c.method != "GET" || c.path != "/v1/links/check") return null
    val url = runCatching { String(Base64.getUrlDecoder().decode(c.query("u").orEmpty()), Charsets.UTF_8) }.getOrNull()
        ?: return Backend.json(400, buildJsonObject { put("error", "bad_url") })
    val (verdict, reasons) = linkVerdict(url)
    return Backend.json(200, buildJsonObject {
        put("verdict", verdict)
        put("reasons", JsonArray(reasons.map { JsonPrimitive(it) }))
        put("final_host", runCatching { URI(url).host }.getOrNull())
    })
}
