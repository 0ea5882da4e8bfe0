/** Secure-messaging (NC2) part of the backend stand-in: devices, prekeys, signed device lists, key queries, device linking and the approval-key backup. */
package backend

import com.telriRen.gov.np.core.nc2.Codec
import com.telriRen.gov.np.core.nc2.DL
import com.telriRen.gov.np.core.nc2.Envelope
import com.telriRen.gov.np.core.nc2.Hdr
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2.SpkOps
import com.telriRen.gov.np.core.nc2.Statements
import com.telriRen.gov.np.core.nc2app.Nc2
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/** The NC2 state of one backend, per user: registered devices, the signed device-list chain, leaves, links, backups and relayed messages. */
internal class Nc2State {
    /** A registered device; [state] is "pending", "active", "suspended_owner", "left" or "removed". */
    class Device(val id: String, val user: String, val dskPub: String, val platform: Int, val label: String,
                 @Volatile var state: String, @Volatile var lastSeenMs: Long, val spks: CopyOnWriteArrayList<String>)
    class Leave(val deviceId: String, val ts: Long, val sig: String)
    /** One relayed message as a user's mailbox holds it: [wraps] by recipient device id, [seq] the mailbox's own. */
    class Msg(val id: String, val seq: Long, val ts: Long, val from: String, val fd: String, val to: String,
              val env: String, val wraps: Map<String, String>, val hw: String?)
    class Link(val id: String, val user: String, val newDevice: Device, val createdMs: Long, val expiresMs: Long,
               @Volatile var state: String, @Volatile var bundle: JsonObject? = null)

    val devices = ConcurrentHashMap<String, CopyOnWriteArrayList<Device>>()
    /** Each user's signed device lists (base64url), version 1 first. */
    val chains = ConcurrentHashMap<String, CopyOnWriteArrayList<String>>()
    val leaves = ConcurrentHashMap<String, CopyOnWriteArrayList<Leave>>()
    val links = ConcurrentHashMap<String, Link>()
    val backups = ConcurrentHashMap<String, JsonObject>()
    /** Challenge nonces handed out, by user. */
    val nonces = ConcurrentHashMap<String, String>()
    /** The device each session registered, by session token. */
    val sessionDevice = ConcurrentHashMap<String, String>()
    /** Each user's mailbox of relayed messages, oldest first. */
    val mailboxes = ConcurrentHashMap<String, CopyOnWriteArrayList<Msg>>()
    /** The relay's store-receipt signing seed; its public key goes out in /v1/config. */
    val receiptSeed = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /** Open secure sockets by user, each with the device its session registered. */
    val sockets = ConcurrentHashMap<String, CopyOnWriteArrayList<Pair<String?, WebSocket>>>()
    /** False plays a server without secure messaging: its /v2 endpoints and config answer 404 and chats go plain. */
    @Volatile var served = true
    /** Senders the relay refuses as over their rate: their posts answer 429 rate_limited, as under load. */
    val throttled: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Sends [frame] to every open socket of [user]; [build] makes it per device. */
    fun push(user: String, build: (String?) -> JsonObject) {
        sockets[user]?.forEach { (dev, ws) -> ws.send(build(dev).toString()) }
    }

    /** Tells [dev]'s open sockets that it was put off the account for [reason]. */
    fun kick(user: String, dev: String, reason: String) =
        sockets[user]?.filter { it.first == dev }?.forEach { (_, ws) -> ws.send(buildJsonObject { put("type", "kick"); put("reason", reason) }.toString()) }

    fun mailbox(user: String) = mailboxes.getOrPut(user) { CopyOnWriteArrayList() }

    /** Stores one sealed message in the sender's and the recipient's mailboxes; returns the sender's copy. */
    @Synchronized
    fun relay(from: String, to: String, env: String, keys: List<String>, hw: String?, now: Long): Msg {
        val envBytes = Codec.b64uDec(env)
        val fd = Codec.b64uEnc(Hdr.decode(Envelope.decodeEnv(envBytes).hdrBytes).fd)
        // Each wrap names the device it opens for.
        val wraps = keys.associateBy { Codec.b64uEnc(Envelope.decodeWrap(Codec.b64uDec(it)).dev) }
        val id = rnd(16)
        var mine: Msg? = null
        for (user in listOf(from, to).distinct()) {
            val box = mailbox(user)
            val m = Msg(id, box.size + 1L, now, from, fd, to, env, wraps, hw)
            box += m
            if (user == from) mine = m
        }
        return mine!!
    }

    fun devicesOf(user: String) = devices.getOrPut(user) { CopyOnWriteArrayList() }
    fun chainOf(user: String) = chains.getOrPut(user) { CopyOnWriteArrayList() }

    /**
     * Appends a signed list if it is the next version of [user]'s chain (else false: the client
     * lost a race), then sets the devices' states from it: listed ones active, dropped ones removed.
     */
    @Synchronized
    fun append(user: String, sdl: String): Boolean {
        val dl = DL.decode(DL.decodeSdl(Codec.b64uDec(sdl)).dlBytes)
        val chain = chainOf(user)
        if (dl.userId != user || dl.ver != chain.size + 1L) return false
        chain += sdl
        val listed = dl.devices.map { Codec.b64uEnc(it.id) }.toSet()
        for (d in devicesOf(user)) {
            if (d.id in listed && d.state == "pending") d.state = "active"
            else if (d.id !in listed && d.state in setOf("active", "suspended_owner")) { d.state = "removed"; kick(user, d.id, "removed") }
        }
        // The other users' phones hear of the change, so messages queued for this user go out; the user's own devices check it.
        sockets.keys.forEach { u -> push(u) { buildJsonObject { put("type", "devices-changed"); put("user", user) } } }
        return true
    }
}

private val nc2States = ConcurrentHashMap<Backend, Nc2State>()
internal val Backend.nc2: Nc2State get() = nc2States.getOrPut(this) { Nc2State() }

private val nc2Random = SecureRandom()
private fun rnd(n: Int) = Codec.b64uEnc(ByteArray(n).also { nc2Random.nextBytes(it) })
private fun ok() = Backend.json(200, buildJsonObject { put("ok", true) })
private fun err(code: Int, e: String) = Backend.json(code, buildJsonObject { put("err", e) })

/** One relayed message as a sync row or a live msg2 frame, carrying the wrap for [dev]. */
private fun rowJson(m: Nc2State.Msg, dev: String?, type: String? = null) = buildJsonObject {
    type?.let { put("type", it) }
    put("seq", m.seq); put("id", m.id); put("ts", m.ts); put("from", m.from); put("fd", m.fd); put("to", m.to)
    put("env", m.env); put("key", dev?.let { m.wraps[it] })
    put("hw", buildJsonArray { m.hw?.let { add(JsonPrimitive(it)) } })
}

/** The secure socket of one session: says hello with the clock and the mailbox cursor, then gets pushed frames. */
private class Nc2Socket(private val s: Nc2State, private val me: String, private val dev: String?) : WebSocketListener() {
    private val entry get() = s.sockets.getOrPut(me) { CopyOnWriteArrayList() }
    override fun onOpen(webSocket: WebSocket, response: Response) {
        entry += dev to webSocket
        webSocket.send(buildJsonObject {
            put("type", "hello"); put("now_ms", System.currentTimeMillis()); put("cursor", s.mailbox(me).size.toLong())
        }.toString())
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { entry.removeIf { it.second === webSocket } }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { entry.removeIf { it.second === webSocket } }
}

private fun Nc2State.linkUpdate(l: Nc2State.Link) =
    push(l.user) { buildJsonObject { put("type", "link-update"); put("link_id", l.id); put("state", l.state) } }

internal fun Backend.nc2Routes(c: Backend.Call, me: String): MockResponse? {
    val s = nc2
    val p = c.path
    val now = System.currentTimeMillis()
    if (!p.startsWith("/v2/") && p != "/v1/config" || !s.served) return null
    // The device-list and device-id codecs are the app's own and run over its sodium binding.
    Nc2.ensurePrimitives()
    fun device(id: String) = s.devicesOf(me).firstOrNull { it.id == id }
    fun deviceJson(d: Nc2State.Device) = buildJsonObject {
        put("device_id", d.id); put("dsk_pub", d.dskPub); put("platform", d.platform); put("spk", d.spks.lastOrNull())
    }
    fun linkJson(l: Nc2State.Link) = buildJsonObject {
        put("link_id", l.id); put("state", l.state); put("city", ""); put("created_ms", l.createdMs)
        put("expires_ms", l.expiresMs); put("new_device", deviceJson(l.newDevice))
        l.bundle?.let { put("bundle", it) }
    }
    return when {
        // The session token on the upgrade names the user and the device it registered.
        c.method == "GET" && p == "/v2/ws" -> MockResponse().withWebSocketUpgrade(
            Nc2Socket(s, me, c.req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { s.sessionDevice[it] }))
        c.method == "GET" && p == "/v1/config" -> Backend.json(200, buildJsonObject {
            put("nc2", buildJsonObject {
                put("send", 1); put("kt", 0); put("groups", 0); put("receipt_pub", Codec.b64uEnc(Prim.edPub(s.receiptSeed)))
            })
        })
        c.method == "GET" && p == "/v2/devices/challenge" -> {
            val nonce = rnd(32)
            s.nonces[me] = nonce
            Backend.json(200, buildJsonObject { put("nonce", nonce); put("now_ms", now) })
        }
        c.method == "POST" && p == "/v2/devices/register" -> {
            if (c.str("nonce") != s.nonces[me]) return err(400, "bad_nonce")
            val dskPub = c.str("dsk_pub") ?: return err(400, "dsk_pub")
            val id = Codec.b64uEnc(Statements.deviceId(Codec.b64uDec(dskPub)))
            val known = device(id)
            if (known != null && known.state in setOf("left", "removed")) return err(403, "not_allowed")
            val d = known ?: Nc2State.Device(id, me, dskPub, c.body["platform"]?.jsonPrimitive?.longOrNull?.toInt() ?: 2,
                c.str("label").orEmpty(), "pending", now, CopyOnWriteArrayList()).also { s.devicesOf(me) += it }
            c.str("spk")?.let { if (it !in d.spks) d.spks += it }
            d.lastSeenMs = now
            c.req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { s.sessionDevice[it] = id }
            val state = when {
                s.chainOf(me).isEmpty() -> "first"
                d.state == "active" -> "active"
                else -> d.state
            }
            Backend.json(200, buildJsonObject { put("device_id", id); put("now_ms", now); put("state", state) })
        }
        c.method == "POST" && p == "/v2/devices/prekey" -> {
            val spk = c.str("spk") ?: return err(400, "spk")
            // The record names the device it belongs to.
            val dev = Codec.b64uEnc(SpkOps.decodeSpkRecord(Codec.b64uDec(spk)).first.dev)
            val d = device(dev) ?: return err(404, "no_device")
            d.spks += spk
            ok()
        }
        c.method == "GET" && p == "/v2/devices/mine" -> Backend.json(200, buildJsonObject {
            put("chain", buildJsonArray { s.chainOf(me).forEach { add(JsonPrimitive(it)) } })
            put("devices", buildJsonArray {
                s.devicesOf(me).forEach { d ->
                    add(buildJsonObject {
                        put("device_id", d.id); put("platform", d.platform); put("label", d.label)
                        put("state", d.state); put("last_seen_ms", d.lastSeenMs)
                    })
                }
            })
        })
        c.method == "POST" && p == "/v2/devices/list" -> {
            val sdl = c.str("sdl") ?: return err(400, "sdl")
            if (!s.append(me, sdl)) err(409, "cas") else ok()
        }
        c.method == "POST" && p == "/v2/devices/leave" -> {
            val d = device(c.str("device_id").orEmpty()) ?: return err(404, "no_device")
            d.state = "left"
            s.leaves.getOrPut(me) { CopyOnWriteArrayList() } +=
                Nc2State.Leave(d.id, c.body["ts"]?.jsonPrimitive?.longOrNull ?: now, c.str("sig").orEmpty())
            ok()
        }
        c.method == "POST" && p.startsWith("/v2/devices/") && p.endsWith("/suspend") -> {
            val d = device(p.removePrefix("/v2/devices/").removeSuffix("/suspend")) ?: return err(404, "no_device")
            d.state = "suspended_owner"
            s.kick(me, d.id, "suspended")
            ok()
        }
        c.method == "POST" && p == "/v2/keys/query" -> Backend.json(200, buildJsonObject {
            put("now_ms", now)
            put("users", buildJsonArray {
                c.body["users"]?.jsonArray?.forEach { q ->
                    val user = q.jsonObject["user"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                    val chain = s.chainOf(user)
                    val have = q.jsonObject["have_ver"]?.jsonPrimitive?.longOrNull ?: 0L
                    // A phone holding another list than this one at have_ver (a fork) is sent the whole chain.
                    val same = chain.getOrNull(have.toInt() - 1)?.let { Codec.b64uEnc(DL.dlHash(DL.decodeSdl(Codec.b64uDec(it)).dlBytes)) } ==
                        q.jsonObject["have_hash"]?.jsonPrimitive?.contentOrNull
                    add(buildJsonObject {
                        put("user", user)
                        if (chain.isEmpty()) { put("no_dl", true); return@buildJsonObject }
                        put("chain", buildJsonArray { chain.drop(if (same) have.toInt().coerceAtLeast(0) else 0).forEach { add(JsonPrimitive(it)) } })
                        put("spks", buildJsonArray {
                            s.devicesOf(user).filter { it.state in setOf("active", "pending") }.forEach { d ->
                                add(buildJsonObject {
                                    put("device_id", d.id)
                                    put("records", buildJsonArray { d.spks.forEach { add(JsonPrimitive(it)) } })
                                })
                            }
                        })
                        put("leaves", buildJsonArray {
                            s.leaves[user]?.forEach { l ->
                                add(buildJsonObject { put("device_id", l.deviceId); put("ts", l.ts); put("sig", l.sig) })
                            }
                        })
                        put("suspended", buildJsonArray {
                            s.devicesOf(user).filter { it.state == "suspended_owner" }.forEach { add(JsonPrimitive(it.id)) }
                        })
                        put("vetoes", buildJsonArray {})
                    })
                }
            })
        })
        c.method == "POST" && p == "/v2/link/start" -> {
            // The link is for the newest device of this account still waiting to be listed.
            val d = s.devicesOf(me).lastOrNull { it.state == "pending" } ?: return err(409, "no_pending_device")
            val l = Nc2State.Link(rnd(16), me, d, now, now + 10 * 60_000L, "pending")
            s.links[l.id] = l
            // The account's other devices hear of the request on their secure sockets.
            s.sockets[me]?.filter { it.first != d.id }?.forEach { (_, ws) ->
                ws.send(buildJsonObject {
                    put("type", "link-request"); put("link_id", l.id); put("platform", d.platform); put("city", ""); put("ts", now)
                }.toString())
            }
            Backend.json(200, buildJsonObject { put("link_id", l.id); put("expires_ms", l.expiresMs) })
        }
        p.startsWith("/v2/link/") -> {
            val parts = p.removePrefix("/v2/link/").split('/')
            val l = s.links[parts[0]]?.takeIf { it.user == me } ?: return err(404, "no_link")
            if (l.state == "pending" && now > l.expiresMs) l.state = "expired"
            val verb = parts.getOrNull(1)
            when {
                c.method == "GET" && verb == null -> if (l.state == "expired") err(410, "expired") else Backend.json(200, linkJson(l))
                c.method != "POST" -> err(405, "method")
                l.state == "expired" -> err(410, "expired")
                verb == "approve" -> {
                    if (l.state != "pending") return err(409, l.state)
                    val sdl = c.str("sdl") ?: return err(400, "sdl")
                    if (!s.append(me, sdl)) return err(409, "cas")
                    l.bundle = c.body["bundle"]?.jsonObject
                    l.state = "approved"
                    s.linkUpdate(l)
                    // The account's other devices hear that a new device signed in.
                    s.sockets[me]?.filter { it.first != l.newDevice.id }?.forEach { (_, ws) ->
                        ws.send(buildJsonObject { put("type", "security-alert"); put("kind", "new_session"); put("ts", now) }.toString())
                    }
                    ok()
                }
                verb == "deny" || verb == "cancel" -> {
                    if (l.state == "pending") { l.state = if (verb == "deny") "denied" else "cancelled"; s.linkUpdate(l) }
                    ok()
                }
                else -> err(404, "no_link")
            }
        }
        c.method == "PUT" && p == "/v2/ak/backup" -> {
            if (c.str("nonce") != s.nonces[me]) return err(400, "bad_nonce")
            s.backups[me] = c.body
            ok()
        }
        c.method == "POST" && p == "/v2/messages" -> {
            if (me in s.throttled) return err(429, "rate_limited")
            val to = c.str("to") ?: return err(400, "to")
            val env = c.str("env") ?: return err(400, "env")
            val keys = c.body["keys"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
            val m = s.relay(me, to, env, keys, c.str("hw"), now)
            // Live copies go to the sockets of both mailboxes, each with its own seq.
            for (user in listOf(me, to).distinct()) s.mailbox(user).lastOrNull { it.id == m.id }?.let { row -> s.push(user) { rowJson(row, it, "msg2") } }
            val rcpt = Prim.sign(s.receiptSeed, Statements.receiptMsg(m.id, m.seq, m.ts, Envelope.envHash(Codec.b64uDec(env))))
            Backend.json(200, buildJsonObject {
                put("ok", true); put("id", m.id); put("seq", m.seq); put("ts", m.ts); put("rcpt", Codec.b64uEnc(rcpt))
            })
        }
        c.method == "GET" && (p == "/v2/sync" || p == "/v2/messages") -> {
            // Rows carry the wrap for the device this session registered.
            val dev = c.req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { s.sessionDevice[it] }
            val limit = c.query("limit")?.toIntOrNull() ?: 200
            val after = c.query("after")?.toLongOrNull() ?: 0L
            val peer = c.query("peer")
            val all = s.mailbox(me).filter { m -> if (peer != null) m.from == peer || m.to == peer else m.seq > after }
            val page = if (peer != null) all.takeLast(limit) else all.take(limit)
            Backend.json(200, buildJsonObject {
                put("rows", buildJsonArray { page.forEach { add(rowJson(it, dev)) } })
                put("cursor", page.lastOrNull()?.seq ?: after)
                put("more", peer == null && all.size > page.size)
            })
        }
        else -> null
    }
}
