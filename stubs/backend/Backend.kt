/*
 * Stand-in for the app's own backend (Api.BASE, REST under /v1 and /v2, plus the Realtime
 * WebSocket), which can't be had here. It runs on OkHttp's MockWebServer with a dispatcher of its
 * own, on 127.0.0.1 and a free port, with all state in memory. It implements only the endpoints and
 * frames the app calls, from what the app sends and reads back. Tests and the start command start it
 * and point the app at it through the system property "diginpl.api.base".
 */
package backend

import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class Backend {
    private val server = MockWebServer()
    private val random = SecureRandom()

    /** Sign-in codes issued by phone number; each is printed to the log, as an SMS would carry it. */
    val otpCodes = ConcurrentHashMap<String, String>()
    private val userIdsByPhone = ConcurrentHashMap<String, String>()
    /** Registered profiles by user id. */
    val users = ConcurrentHashMap<String, JsonObject>()
    /** Session tokens to user ids; a token not here gets 401. */
    val sessions = ConcurrentHashMap<String, String>()
    /** The gazetteer the Hub's place and weather endpoints search. */
    val places = mutableListOf(
        Place("Kathmandu", "काठमाडौं", "city", 27.7172, 85.3240),
        Place("Lalitpur", "ललितपुर", "city", 27.6644, 85.3188),
        Place("Pokhara", "पोखरा", "city", 28.2096, 83.9856),
        Place("Biratnagar", "विराटनगर", "city", 26.4525, 87.2718),
    )
    /** Weather readings by place name, in the shape GET /v1/weather answers (current, today, hourly…). */
    val weatherByPlace = ConcurrentHashMap<String, JsonObject>()
    /** Hero photos (id, title, artist, license, page, src, srcset, place). */
    val heroes = mutableListOf<JsonObject>()
    /** Web-portal sign-ins waiting for the phone: request id → (user id, "pending" | "approved" | "denied"). */
    val webLogins = ConcurrentHashMap<String, Pair<String, String>>()
    /** Per-user preferences (GET/PUT /v1/me/prefs). */
    val prefs = ConcurrentHashMap<String, JsonObject>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    /** The endpoints of each part: (backend, call, signed-in user id) → a response, or null if not its path. */
    private val parts: List<Backend.(Call, String) -> MockResponse?> = listOf(
        Backend::hubRoutes,
        Backend::peopleRoutes,
        Backend::chatRoutes,
        Backend::notesRoutes,
        Backend::recordingsRoutes,
        Backend::smsRoutes,   // before workspace, whose finance/entries/{id} would take entries/bulk
        Backend::workspaceRoutes,
        Backend::nepGoRoutes,
        Backend::mailRoutes,
        Backend::appsRoutes,
        Backend::statusRoutes,
        Backend::callRoutes,
        Backend::nc2Routes,
        Backend::jhalakRoutes,
        Backend::marketRoutes,
        Backend::browserRoutes,
    )

    fun start(): Backend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                runCatching { handle(Call(request)) }.getOrElse { json(500, buildJsonObject { put("error", it.toString()) }) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        log("listening on $url")
        return this
    }

    fun shutdown() = server.shutdown()

    fun log(msg: String) = println("[backend] $msg")

    /** A sign-in on the web portal for [userId]: asks the user's phone over its Realtime socket. */
    fun requestWebLogin(userId: String, ip: String, ua: String): String {
        val rid = UUID.randomUUID().toString()
        webLogins[rid] = userId to "pending"
        chats.deliver(userId, buildJsonObject { put("type", "web_login_request"); put("request_id", rid); put("ip", ip); put("ua", ua) })
        return rid
    }

    /** One request: its method, path, query, JSON body and the signed-in user, if any. */
    inner class Call(val req: RecordedRequest) {
        val method: String = req.method ?: "GET"
        val path: String = req.requestUrl?.encodedPath ?: "/"
        val body: JsonObject by lazy {
            val text = req.body.readUtf8()
            if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        }
        val userId: String? = req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
        fun query(name: String): String? = req.requestUrl?.queryParameter(name)
        fun str(name: String): String? = body[name]?.jsonPrimitive?.contentOrNull
    }

    private fun handle(c: Call): MockResponse {
        val p = c.path
        // Open endpoints: sign-in, and the group photos a thread's meta links to (the app loads them as plain image URLs).
        when {
            c.method == "POST" && p == "/v1/otp/start" -> return otpStart(c)
            c.method == "POST" && p == "/v1/otp/verify" -> return otpVerify(c)
            c.method == "GET" && p.startsWith("/v1/community/image/") -> return chatRoutes(c, "")!!
        }
        val me = c.userId ?: return json(401, buildJsonObject { put("error", "unauthorized"); put("err", "auth") })
        // Each part of the app has its endpoints in a file of its own here; the first that answers wins.
        for (part in parts) part(this, c, me)?.let { return it }
        return when {
            c.method == "GET" && p == "/v1/users/get" ->
                users[c.query("user_id")]?.let { json(200, it) } ?: json(404, buildJsonObject { put("error", "not_found") })
            c.method == "POST" && p == "/v1/users/register" -> register(me, c)
            c.method == "DELETE" && p == "/v1/users/me" -> {
                // The account goes with its sessions; its phone number signs in as a new user.
                users.remove(me); sessions.values.removeIf { it == me }; userIdsByPhone.values.removeIf { it == me }
                json(200, buildJsonObject { put("ok", true) })
            }
            c.method == "POST" && p.startsWith("/v1/auth/web-login/") -> {
                val (verb, rid) = p.removePrefix("/v1/auth/web-login/").split('/').let { it[0] to it.getOrElse(1) { "" } }
                val req = webLogins[rid]
                if (req == null || req.first != me || verb !in setOf("approve", "deny")) json(404, buildJsonObject { put("error", "not_found") })
                else if (req.second != "pending") json(409, buildJsonObject { put("error", "already_decided") })
                else { webLogins[rid] = me to (if (verb == "approve") "approved" else "denied"); json(200, buildJsonObject { put("ok", true) }) }
            }
            c.method == "GET" && p == "/v1/me/prefs" -> json(200, prefs[me] ?: JsonObject(emptyMap()))
            c.method == "PUT" && p == "/v1/me/prefs" -> {
                // A language change is stamped, so devices can tell which choice is newer.
                val stamp = if ("lang" in c.body) mapOf("lang_set_ms" to JsonPrimitive(System.currentTimeMillis())) else emptyMap()
                prefs[me] = JsonObject((prefs[me] ?: JsonObject(emptyMap())) + c.body + stamp); json(200, prefs[me]!!)
            }
            else -> json(404, buildJsonObject { put("error", "no such endpoint: ${c.method} $p") })
        }
    }

    private fun otpStart(c: Call): MockResponse {
        val phone = c.str("phone_number").orEmpty()
        if (phone.filter { it.isDigit() }.length < 7) return json(400, buildJsonObject { put("error", "invalid_phone") })
        val code = (100000 + random.nextInt(900000)).toString()
        otpCodes[phone] = code
        log("sign-in code for $phone: $code")
        return json(200, buildJsonObject {
            put("masked_number", phone.dropLast(3).map { if (it.isDigit()) '•' else it }.joinToString("") + phone.takeLast(3))
            put("expires_in", 60)
        })
    }

    private fun otpVerify(c: Call): MockResponse {
        val phone = c.str("phone_number").orEmpty()
        val want = otpCodes[phone] ?: return json(404, buildJsonObject { put("error", "no_code") })
        if (c.str("code") != want) return json(401, buildJsonObject { put("error", "code_mismatch") })
        otpCodes.remove(phone)
        val userId = userIdsByPhone.getOrPut(phone) { "u_" + UUID.randomUUID().toString().take(8) }
        val token = UUID.randomUUID().toString()
        sessions[token] = userId
        return json(200, buildJsonObject { put("session_token", token); put("user_id", userId) })
    }

    private fun register(me: String, c: Call): MockResponse {
        val name = c.str("display_name").orEmpty().trim()
        if (name.isEmpty()) return json(400, buildJsonObject { put("error", "name_required") })
        val profile = buildJsonObject {
            put("user_id", me)
            put("display_name", name)
            put("ministry", c.str("ministry").orEmpty())
            put("title", c.str("title").orEmpty())
            put("initials", name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() })
            put("phone_number", c.str("phone_number") ?: userIdsByPhone.entries.firstOrNull { it.value == me }?.key)
            put("email", c.str("email"))
            put("created_at_ms", System.currentTimeMillis())
        }
        users[me] = profile
        return json(200, profile)
    }

    companion object {
        fun json(code: Int, body: JsonElement): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
    }
}
