/** Stand-in endpoints of NepGo (Bonga): profile and KYC, hail, offers, trips, drivers, vehicles, cars, QR pay; state in memory. */
package backend

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

private class NgDoc(val id: String, val owner: String, val kind: String, val ref: String, val bytes: ByteArray,
                    val expiresOn: String?, val last4: String?, val uploadedMs: Long, var status: String = "pending")

private class NgVehicle(val fields: JsonObject) { val plate get() = fields.s("plate").orEmpty() }

private class NgDriver(val userId: String, var licence: String, var status: String = "pending", val appliedMs: Long) {
    var online = false
    var services: List<String> = emptyList()
    val vehicles = mutableListOf<NgVehicle>()
    var primary: String? = null
    var lat: Double? = null
    var lng: Double? = null
    var heading: Double? = null
    var ratingSum = 0.0
    var ratingCount = 0
    var trips = 0
}

private class NgOffer(val driver: String, val etaSec: Long?)

private class NgTrip(val id: String, val rider: String, val req: JsonObject, val hailedMs: Long, val expiresMs: Long) {
    var status = if (req.l("scheduled_at_ms") != null) "scheduled" else "requested"
    var driver: String? = null
    val offers = CopyOnWriteArrayList<NgOffer>()
    var notified = 0
    var acceptedMs: Long? = null
    var arrivedMs: Long? = null
    var startedMs: Long? = null
    var endedMs: Long? = null
    var finalFare: Double? = null
    var endedReason: String? = null
    var cancelReason: String? = null
    val rated = mutableSetOf<String>()
    val live get() = status in setOf("requested", "accepted", "at_pickup", "en_route_drop")
}

/** The NepGo state of one backend. */
private class NepGoState {
    val profiles = ConcurrentHashMap<String, JsonObject>()
    val docs = CopyOnWriteArrayList<NgDoc>()
    val images = ConcurrentHashMap<String, ByteArray>()
    val drivers = ConcurrentHashMap<String, NgDriver>()
    val trips = CopyOnWriteArrayList<NgTrip>()
    val cars = CopyOnWriteArrayList<JsonObject>()
    val rentals = CopyOnWriteArrayList<JsonObject>()
    val qr = ConcurrentHashMap<String, Triple<String, String?, Long>>()   // token → (user, trip, expires)
    val payments = CopyOnWriteArrayList<JsonObject>()
    val admins: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

private val nepGoStates = ConcurrentHashMap<Backend, NepGoState>()
private val Backend.nepgo: NepGoState get() = nepGoStates.getOrPut(this) { NepGoState() }

private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.d(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.l(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
private fun JsonObject.b(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
private fun ok() = Backend.json(200, buildJsonObject { put("ok", true) })
private fun err(code: Int, e: String) = Backend.json(code, buildJsonObject { put("error", e) })
private fun String.dec(): String = java.net.URLDecoder.decode(this, "UTF-8")

private const val HAIL_TTL_MS = 5 * 60_000L
private val IDENTITY = listOf("id_front", "id_back", "id_selfie", "selfie")
private val LICENCE = listOf("licence_front", "licence_back")
private val VEHICLE_DOCS = listOf("bluebook", "insurance", "vehicle_photo")

internal fun Backend.nepGoRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    if (!p.startsWith("/v1/bonga/")) return null
    val s = nepgo
    val seg = p.removePrefix("/v1/bonga/").trim('/').split('/').map { it.dec() }
    val now = System.currentTimeMillis()
    // A hail nobody took in time expires.
    s.trips.forEach { if (it.status == "requested" && now > it.expiresMs) { it.status = "expired"; it.endedMs = now; it.endedReason = "no_driver" } }

    fun docState(owner: String, kind: String, ref: String = ""): String =
        s.docs.lastOrNull { it.owner == owner && it.kind == kind && it.ref == ref }?.status ?: "missing"
    fun needs(owner: String, kinds: List<String>, ref: String = "") = kinds.mapNotNull { k ->
        val st = docState(owner, k, ref)
        if (st == "approved") null else buildJsonObject { put("kind", k); put("ref", ref); put("state", st); put("label", k.replace('_', ' ')) }
    }
    fun nameOf(id: String) = users[id]?.s("display_name")
    fun person(id: String, offer: NgOffer? = null): JsonObject = buildJsonObject {
        put("user_id", id); put("name", nameOf(id))
        put("avatar_photo_id", s.profiles[id]?.s("avatar_photo_id"))
        put("phone", users[id]?.s("phone_number"))
        s.drivers[id]?.let { d ->
            if (d.ratingCount > 0) put("rating", d.ratingSum / d.ratingCount)
            put("trips", d.trips)
            if (d.lat != null && d.lng != null) put("location", buildJsonObject { put("lat", d.lat); put("lng", d.lng); put("heading", d.heading) })
            d.vehicles.firstOrNull { it.plate == d.primary }?.let { put("vehicle", it.fields) }
        }
        offer?.etaSec?.let { put("eta_seconds", it) }
    }
    fun tripJson(t: NgTrip, viewer: String): JsonObject = buildJsonObject {
        val r = t.req
        put("id", t.id); put("kind", r.s("kind") ?: "ride"); put("role", if (viewer == t.driver) "driver" else "rider")
        put("status", t.status)
        put("vehicle_class", r.s("vehicle_class").orEmpty())
        put("class_label", r.s("vehicle_class").orEmpty().replaceFirstChar { it.uppercase() })
        put("hours", r.d("hours")); put("pay_method", r.s("payment_method") ?: "cash")
        put("pickup", buildJsonObject { put("lat", r.d("pickup_lat")); put("lng", r.d("pickup_lng")); put("label", r.s("pickup_label")) })
        put("drop", buildJsonObject { put("lat", r.d("drop_lat")); put("lng", r.d("drop_lng")); put("label", r.s("drop_label")) })
        put("rider", person(t.rider))
        t.driver?.let { put("driver", person(it)) }
        val est = fareEstimate(r)
        put("fare_estimate_npr", est); put("final_fare_npr", t.finalFare); put("fare", t.finalFare ?: est)
        put("fare_npr", t.finalFare ?: est); put("created_at_ms", t.hailedMs)
        put("distance_km", distanceKm(r))
        put("expires_at_ms", t.expiresMs); put("hailed_at_ms", t.hailedMs); put("accepted_at_ms", t.acceptedMs)
        put("arrived_at_ms", t.arrivedMs); put("started_at_ms", t.startedMs); put("ended_at_ms", t.endedMs)
        put("scheduled_for_ms", r.l("scheduled_at_ms"))
        put("auto_accept", r.b("allow_choose") != true)
        put("offers", buildJsonArray { t.offers.forEach { add(person(it.driver, it)) } })
        put("drivers_notified", t.notified); put("note", r.s("rider_notes"))
        put("ended_reason", t.endedReason); put("cancel_reason", t.cancelReason)
        // The older Bonga wire shape (BongaTrip) rides along.
        put("rider_user_id", t.rider); put("accepted_driver_id", t.driver)
        r.d("pickup_lat")?.let { put("pickup_lat", it) }; r.d("pickup_lng")?.let { put("pickup_lng", it) }
        put("drop_lat", r.d("drop_lat") ?: r.d("pickup_lat")); put("drop_lng", r.d("drop_lng") ?: r.d("pickup_lng"))
        put("pickup_label", r.s("pickup_label")); put("drop_label", r.s("drop_label"))
    }
    fun trip(id: String) = s.trips.firstOrNull { it.id == id }
    fun party(t: NgTrip) = t.rider == me || t.driver == me
    fun driverRow(d: NgDriver): JsonObject = buildJsonObject {
        put("user_id", d.userId); put("status", d.status); put("online", d.online)
        put("driving_licence_no", d.licence); put("primary_vehicle", d.primary)
        put("rating_sum", d.ratingSum); put("rating_count", d.ratingCount); put("trips_completed", d.trips)
        put("applied_at_ms", d.appliedMs)
        put("services", buildJsonArray { d.services.forEach { add(JsonPrimitive(it)) } })
        put("vehicles", buildJsonArray { d.vehicles.forEach { add(it.fields) } })
    }
    fun meJson(): JsonObject {
        val prof = s.profiles[me] ?: JsonObject(emptyMap())
        val d = s.drivers[me]
        val idNeeds = needs(me, IDENTITY)
        val carNeeds = s.cars.filter { it.s("owner") == me }.flatMap { needs(me, listOf("bluebook"), "car:${it.s("id")}") }
        return buildJsonObject {
            put("profile", prof)
            put("docs", buildJsonArray {
                s.docs.filter { it.owner == me }.forEach { doc ->
                    add(buildJsonObject {
                        put("id", doc.id); put("kind", doc.kind); put("ref", doc.ref); put("status", doc.status)
                        put("expires_on", doc.expiresOn); put("number_last4", doc.last4); put("uploaded_at_ms", doc.uploadedMs)
                    })
                }
            })
            put("rider", buildJsonObject {
                put("ready", idNeeds.isEmpty())
                put("missing", buildJsonArray { idNeeds.forEach { add(it) } })
                put("rent_missing", buildJsonArray { (idNeeds + needs(me, LICENCE)).forEach { add(it) } })
            })
            put("owner", buildJsonObject { put("missing", buildJsonArray { (idNeeds + carNeeds).forEach { add(it) } }) })
            if (d != null) put("driver", buildJsonObject {
                val dn = idNeeds + needs(me, LICENCE) + (d.primary?.let { needs(me, VEHICLE_DOCS, it) } ?: emptyList())
                put("ready", dn.isEmpty() && d.status == "approved"); put("status", d.status)
                put("missing", buildJsonArray { dn.forEach { add(it) } }); put("primary_vehicle", d.primary)
            })
            put("encryption_ready", true)
        }
    }
    fun vehicleOf(o: JsonObject): NgVehicle = NgVehicle(buildJsonObject {
        listOf("plate", "cls", "make", "model", "colour", "fuel", "transmission").forEach { k -> put(k, o.s(k)?.let { if (k == "plate") it.trim().uppercase() else it }) }
        put("year", (o["year"] as? JsonPrimitive)?.intOrNull); put("seats", (o["seats"] as? JsonPrimitive)?.intOrNull)
    })

    return when {
        // ---- Profile, role, KYC ----
        c.method == "GET" && seg == listOf("me") -> Backend.json(200, meJson())
        c.method == "GET" && seg == listOf("whoami") -> Backend.json(200, buildJsonObject {
            put("is_admin", me in s.admins); put("pending_drivers", s.drivers.values.count { it.status == "pending" })
        })
        c.method == "POST" && seg == listOf("me", "role") -> {
            val role = c.str("role")
            if (role != "rider" && role != "driver") return err(400, "invalid role")
            val prof = s.profiles[me] ?: JsonObject(emptyMap())
            s.profiles[me] = JsonObject(prof + mapOf("role" to JsonPrimitive(role), "last_role" to JsonPrimitive(role)))
            if (role == "rider") s.drivers[me]?.online = false   // switching to rider takes the driver offline
            ok()
        }
        c.method == "POST" && seg == listOf("me", "profile") -> {
            val prof = s.profiles[me] ?: JsonObject(emptyMap())
            // Only the fields sent (non-null) change.
            s.profiles[me] = JsonObject(prof + c.body.filterValues { it !is JsonNull })
            Backend.json(200, s.profiles[me]!!)
        }
        c.method == "POST" && seg == listOf("kyc", "docs") -> {
            val kind = c.str("kind") ?: return err(400, "kind required")
            val bytes = runCatching { java.util.Base64.getDecoder().decode(c.str("photo").orEmpty()) }.getOrNull()
            if (bytes == null || bytes.isEmpty()) return err(400, "photo required")
            if (bytes.size > 8_000_000) return err(413, "That file is too large.")
            val ref = c.str("vehicle_number")?.trim()?.uppercase() ?: c.str("car_id")?.let { "car:$it" } ?: ""
            // A new scan replaces the earlier one of the same document.
            s.docs.removeIf { it.owner == me && it.kind == kind && it.ref == ref }
            val doc = NgDoc("doc_" + UUID.randomUUID().toString().take(10), me, kind, ref, bytes, c.str("expiry_date"),
                c.str("document_number")?.filter { it.isLetterOrDigit() }?.takeLast(4), now)
            s.docs += doc
            Backend.json(200, buildJsonObject {
                put("id", doc.id); put("kind", kind); put("ref", ref); put("status", doc.status)
                put("expires_on", doc.expiresOn); put("number_last4", doc.last4); put("uploaded_at_ms", now)
            })
        }
        seg.size == 3 && seg[0] == "kyc" && seg[1] == "docs" && c.method == "DELETE" ->
            if (s.docs.removeIf { it.id == seg[2] && it.owner == me }) ok() else err(404, "not found")
        seg.size == 4 && seg[0] == "kyc" && seg[1] == "docs" && seg[3] == "file" && c.method == "GET" -> {
            val doc = s.docs.firstOrNull { it.id == seg[2] && it.owner == me } ?: return err(404, "not found")
            MockResponse().setResponseCode(200).setHeader("Content-Type", "image/jpeg").setBody(okio.Buffer().write(doc.bytes))
        }
        c.method == "POST" && seg == listOf("images") -> {
            val bytes = runCatching { java.util.Base64.getDecoder().decode(c.str("photo").orEmpty()) }.getOrNull()
            if (bytes == null || bytes.isEmpty()) return err(400, "photo required")
            val id = "img_" + UUID.randomUUID().toString().take(10)
            s.images[id] = bytes
            Backend.json(200, buildJsonObject { put("id", id) })
        }
        c.method == "GET" && seg.size == 2 && seg[0] == "images" -> {
            val bytes = s.images[seg[1]] ?: return err(404, "not found")
            MockResponse().setResponseCode(200).setHeader("Content-Type", "image/jpeg").setBody(okio.Buffer().write(bytes))
        }

        // ---- Rider: hail, active, trips ----
        c.method == "POST" && seg == listOf("quote") -> {
            val b = c.body
            if (b.d("pickup_lat") == null || b.d("pickup_lng") == null) return err(400, "pickup required")
            val kind = b.s("kind") ?: "ride"
            val near = s.drivers.values.filter { it.online && it.status == "approved" && it.userId != me && (it.services.isEmpty() || kind in it.services) }
            val km = near.mapNotNull { pickupKm(it, b) }.minOrNull()
            // The rates fareEstimate charges.
            val rates = buildJsonObject { put("base", RIDE_BASE); put("per_km", RIDE_PER_KM); put("minimum", RIDE_MINIMUM); put("callout", HIRE_CALLOUT); put("per_hour", HIRE_PER_HOUR) }
            Backend.json(200, buildJsonObject {
                put("fare_npr", fareEstimate(b)); put("distance_km", distanceKm(b)); put("drivers_nearby", near.size)
                km?.let { put("eta_min", etaMin(it)) }
                put("breakdown", rates)
                // A ride's class asked for, at the same rates.
                if (kind == "ride") put("options", buildJsonArray { add(buildJsonObject {
                    val cls = b.s("vehicle_class") ?: "car"
                    put("cls", cls); put("label", cls.replaceFirstChar { it.uppercase() }); put("fare_npr", fareEstimate(b)); put("breakdown", rates)
                }) })
            })
        }
        c.method == "POST" && seg == listOf("hail") -> {
            val b = c.body
            if (b.d("pickup_lat") == null || b.d("pickup_lng") == null) return err(400, "pickup required")
            val missing = needs(me, IDENTITY).filter { it.s("state") == "missing" }
            if (missing.isNotEmpty()) return Backend.json(412, buildJsonObject {
                put("error", "precondition"); put("missing", buildJsonArray { missing.forEach { add(it) } })
            })
            if (b.l("scheduled_at_ms") == null && s.trips.any { it.live && party(it) }) return err(409, "You already have a trip under way.")
            val t = NgTrip("trip_" + UUID.randomUUID().toString().take(10), me, b, now, now + HAIL_TTL_MS)
            val kind = b.s("kind") ?: "ride"
            t.notified = s.drivers.values.count { it.online && it.userId != me && (it.services.isEmpty() || kind in it.services) }
            s.trips += t
            Backend.json(200, JsonObject(tripJson(t, me) + mapOf(
                "trip" to tripJson(t, me), "candidate_drivers" to JsonPrimitive(t.notified),
                "fare_estimate_npr" to JsonPrimitive(fareEstimate(b)),
            )))
        }
        c.method == "GET" && seg == listOf("active") -> {
            val t = s.trips.lastOrNull { it.live && party(it) }
            Backend.json(200, t?.let { tripJson(it, me) } ?: JsonNull)
        }
        c.method == "GET" && seg.size == 2 && seg[0] == "trip" -> {
            val t = trip(seg[1])?.takeIf { party(it) } ?: return err(404, "not found")
            Backend.json(200, tripJson(t, me))
        }
        c.method == "GET" && seg == listOf("trips", "me") ->
            Backend.json(200, buildJsonArray { s.trips.filter { party(it) }.forEach { add(tripJson(it, me)) } })
        c.method == "POST" && seg.size == 3 && seg[0] == "trips" -> {
            val t = trip(seg[1]) ?: return err(404, "not found")
            when (seg[2]) {
                "cancel" -> {
                    if (!party(t)) return err(404, "not found")
                    if (!t.live && t.status != "scheduled") return err(409, "This trip has already ended.")
                    t.status = "cancelled"; t.endedMs = now; t.cancelReason = c.str("reason")
                    t.endedReason = if (me == t.rider) "rider_cancelled" else "driver_cancelled"
                    ok()
                }
                "offer" -> {
                    val d = s.drivers[me]
                    if (d == null || d.status != "approved") return err(403, "You're not an approved driver.")
                    if (t.status != "requested" || t.rider == me) return err(409, "This request is no longer open.")
                    if (s.trips.any { it.live && it.driver == me }) return err(409, "You already have a trip under way.")
                    t.offers.removeIf { it.driver == me }
                    val eta = c.body.l("eta_seconds")
                    // Without "let me choose", the first offer takes the trip.
                    val accepted = t.req.b("allow_choose") != true
                    if (accepted) { t.driver = me; t.status = "accepted"; t.acceptedMs = now } else t.offers += NgOffer(me, eta)
                    Backend.json(200, buildJsonObject { put("accepted", accepted); put("ok", true) })
                }
                "accept" -> {
                    if (t.rider != me) return err(404, "not found")
                    val pick = c.str("driver_user_id")
                    if (t.status != "requested" || t.offers.none { it.driver == pick }) return err(409, "That offer is no longer open.")
                    t.driver = pick; t.status = "accepted"; t.acceptedMs = now; t.offers.clear()
                    Backend.json(200, tripJson(t, me))
                }
                "progress" -> {
                    if (t.driver != me) return err(404, "not found")
                    val next = c.str("status")
                    val allowed = mapOf("accepted" to "at_pickup", "at_pickup" to "en_route_drop", "en_route_drop" to "completed")
                    if (allowed[t.status] != next && !(next == "completed" && t.status == "at_pickup")) return err(409, "That changed just now. Refresh and try again.")
                    when (next) {
                        "at_pickup" -> t.arrivedMs = now
                        "en_route_drop" -> t.startedMs = now
                        "completed" -> { t.endedMs = now; t.finalFare = c.body.d("final_fare_npr") ?: fareEstimate(t.req); s.drivers[me]?.let { it.trips++ } }
                    }
                    t.status = next!!
                    Backend.json(200, tripJson(t, me))
                }
                "rate" -> {
                    if (!party(t)) return err(404, "not found")
                    val stars = (c.body["stars"] as? JsonPrimitive)?.intOrNull ?: return err(400, "stars required")
                    if (stars !in 1..5) return err(400, "stars must be 1 to 5")
                    if (t.status != "completed") return err(409, "Only a finished trip can be rated.")
                    if (!t.rated.add(me)) return err(409, "Already rated.")
                    if (me == t.rider) t.driver?.let { s.drivers[it] }?.let { it.ratingSum += stars; it.ratingCount++ }
                    ok()
                }
                "settle" -> {
                    if (t.driver != me) return err(404, "not found")
                    val tok = c.str("qr_token"); val q = tok?.let { s.qr[it] }
                    if (q == null || q.third < now || q.first != t.rider) return err(400, "This QR code isn't valid.")
                    val amount = c.body.d("amount_npr") ?: return err(400, "amount required")
                    s.qr.remove(tok)
                    val pid = "pay_" + UUID.randomUUID().toString().take(10)
                    val hash = MessageDigest.getInstance("SHA-256").digest("$pid|${t.id}|$amount|$now".toByteArray()).joinToString("") { "%02x".format(it) }
                    s.payments += buildJsonObject {
                        put("id", pid); put("trip_id", t.id); put("rider_user_id", t.rider); put("driver_user_id", me)
                        put("amount_npr", amount); put("qr_token", tok); put("settled_at_ms", now); put("receipt_hash", hash)
                    }
                    Backend.json(200, buildJsonObject {
                        put("payment_id", pid); put("trip_id", t.id); put("amount_npr", amount); put("settled_at_ms", now); put("receipt_hash", hash)
                    })
                }
                else -> err(404, "no such endpoint")
            }
        }
        c.method == "POST" && seg == listOf("qr", "mint") -> {
            val tok = UUID.randomUUID().toString()
            val exp = now + 2 * 60_000L
            s.qr[tok] = Triple(me, c.str("trip_id"), exp)
            Backend.json(200, buildJsonObject { put("token", tok); put("user_id", me); put("expires_at_ms", exp) })
        }
        c.method == "GET" && seg == listOf("payments", "me") ->
            Backend.json(200, buildJsonArray { s.payments.filter { it.s("rider_user_id") == me || it.s("driver_user_id") == me }.forEach { add(it) } })

        // ---- Drivers ----
        c.method == "POST" && seg == listOf("drivers", "apply") -> {
            val lic = (c.str("licence_number") ?: c.str("driving_licence_no"))?.trim()
            if (lic.isNullOrEmpty()) return err(400, "licence number required")
            val d = s.drivers.getOrPut(me) { NgDriver(me, lic, appliedMs = now) }
            d.licence = lic
            (c.body["vehicle"] as? JsonObject)?.let { v -> vehicleOf(v).takeIf { it.plate.isNotEmpty() }?.let { nv -> d.vehicles.removeIf { it.plate == nv.plate }; d.vehicles += nv; d.primary = nv.plate } }
            c.str("vehicle_plate_no")?.let { pl -> if (d.vehicles.none { it.plate == pl }) d.vehicles += vehicleOf(buildJsonObject { put("plate", pl) }); d.primary = pl.trim().uppercase() }
            (c.body["services"] as? kotlinx.serialization.json.JsonArray)?.let { a -> d.services = a.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } }
            Backend.json(200, buildJsonObject { put("user_id", me); put("status", d.status); put("next", "documents") })
        }
        c.method == "GET" && seg == listOf("drivers", "board") -> {
            val d = s.drivers[me]
            if (d == null || d.status != "approved" || !d.online) return Backend.json(200, buildJsonArray { })
            // Open requests of the services I drive for, nearest first when both positions are known.
            val open = s.trips.filter { it.status == "requested" && it.rider != me && (d.services.isEmpty() || (it.req.s("kind") ?: "ride") in d.services) }
            Backend.json(200, buildJsonArray {
                open.sortedBy { t -> pickupKm(d, t.req) ?: Double.MAX_VALUE }.forEach { t ->
                    val r = t.req
                    add(buildJsonObject {
                        put("id", t.id); put("kind", r.s("kind") ?: "ride")
                        put("pickup", buildJsonObject { put("lat", r.d("pickup_lat")); put("lng", r.d("pickup_lng")); put("label", r.s("pickup_label")) })
                        put("drop", buildJsonObject { put("lat", r.d("drop_lat")); put("lng", r.d("drop_lng")); put("label", r.s("drop_label")) })
                        put("distance_km", distanceKm(r)); put("fare_estimate_npr", fareEstimate(r))
                        put("eta_min", etaMin(pickupKm(d, r) ?: 0.0))
                    })
                }
            })
        }
        c.method == "GET" && seg == listOf("drivers", "me") -> s.drivers[me]?.let { Backend.json(200, driverRow(it)) } ?: err(404, "no driver")
        c.method == "POST" && seg == listOf("drivers", "me", "online") -> {
            val d = s.drivers[me] ?: return err(404, "no driver")
            val want = c.body.b("online") == true
            if (want && d.status != "approved") return Backend.json(412, buildJsonObject { put("error", "precondition"); put("status", d.status) })
            d.online = want
            (c.body["services"] as? kotlinx.serialization.json.JsonArray)?.let { a -> d.services = a.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } }
            c.body.d("lat")?.let { d.lat = it }; c.body.d("lng")?.let { d.lng = it }
            Backend.json(200, buildJsonObject { put("online", d.online) })
        }
        c.method == "POST" && seg == listOf("drivers", "me", "location") -> {
            val d = s.drivers[me] ?: return err(404, "no driver")
            d.lat = c.body.d("lat") ?: return err(400, "lat required"); d.lng = c.body.d("lng") ?: return err(400, "lng required")
            d.heading = c.body.d("heading_deg")
            ok()
        }
        c.method == "POST" && seg == listOf("drivers", "me", "vehicles") -> {
            val d = s.drivers[me] ?: return err(404, "no driver")
            val v = vehicleOf(c.body)
            if (v.plate.isEmpty()) return err(400, "plate required")
            if (d.vehicles.any { it.plate == v.plate }) return err(409, "That vehicle is already added.")
            d.vehicles += v
            if (d.primary == null) d.primary = v.plate
            ok()
        }
        seg.size >= 4 && seg[0] == "drivers" && seg[1] == "me" && seg[2] == "vehicles" -> {
            val d = s.drivers[me] ?: return err(404, "no driver")
            val plate = seg[3].trim().uppercase()
            if (d.vehicles.none { it.plate == plate }) return err(404, "not found")
            when {
                c.method == "DELETE" && seg.size == 4 -> {
                    d.vehicles.removeIf { it.plate == plate }
                    if (d.primary == plate) d.primary = d.vehicles.firstOrNull()?.plate
                    ok()
                }
                c.method == "POST" && seg.getOrNull(4) == "primary" -> { d.primary = plate; ok() }
                else -> err(404, "no such endpoint")
            }
        }

        // ---- Rental cars ----
        c.method == "GET" && seg == listOf("cars", "mine") ->
            Backend.json(200, buildJsonArray { s.cars.filter { it.s("owner") == me }.forEach { add(carJson(it, s)) } })
        c.method == "POST" && seg == listOf("cars") -> {
            if (c.str("title").isNullOrBlank()) return err(400, "title required")
            val car = JsonObject(c.body + mapOf("id" to JsonPrimitive("car_" + UUID.randomUUID().toString().take(10)),
                "owner" to JsonPrimitive(me), "status" to JsonPrimitive("active"), "created_at_ms" to JsonPrimitive(now)))
            s.cars += car
            Backend.json(200, carJson(car, s))
        }
        c.method == "POST" && seg.size == 3 && seg[0] == "cars" && seg[2] == "status" -> {
            val i = s.cars.indexOfFirst { it.s("id") == seg[1] && it.s("owner") == me }
            if (i < 0) return err(404, "not found")
            val st = c.str("status")
            if (st !in setOf("active", "paused")) return err(400, "status must be active or paused")
            s.cars[i] = JsonObject(s.cars[i] + mapOf("status" to JsonPrimitive(st)))
            Backend.json(200, carJson(s.cars[i], s))
        }
        c.method == "GET" && seg == listOf("cars") -> {
            val la = c.query("lat")?.toDoubleOrNull(); val lo = c.query("lng")?.toDoubleOrNull()
            // Others' listed cars, nearest first when the renter's position and the car's are known.
            val km = { car: JsonObject -> distanceKm(buildJsonObject { put("pickup_lat", la); put("pickup_lng", lo); put("drop_lat", car.d("lat")); put("drop_lng", car.d("lng")) }) }
            Backend.json(200, buildJsonArray { s.cars.filter { it.s("status") == "active" && it.s("owner") != me }.sortedBy { km(it) ?: Double.MAX_VALUE }.forEach { add(carJson(it, s)) } })
        }
        c.method == "POST" && seg == listOf("rentals") -> {
            val car = s.cars.firstOrNull { it.s("id") == c.str("car_id") && it.s("status") == "active" && it.s("owner") != me } ?: return err(404, "This car is no longer listed.")
            val rental = JsonObject(c.body + mapOf("id" to JsonPrimitive("rent_" + UUID.randomUUID().toString().take(10)),
                "renter" to JsonPrimitive(me), "owner" to JsonPrimitive(car.s("owner")), "created_at_ms" to JsonPrimitive(now)))
            s.rentals += rental
            Backend.json(200, rental)
        }
        c.method == "DELETE" && seg.size == 2 && seg[0] == "cars" -> {
            if (!s.cars.removeIf { it.s("id") == seg[1] && it.s("owner") == me }) return err(404, "not found")
            ok()
        }
        c.method == "PUT" && seg.size == 2 && seg[0] == "cars" -> {
            val i = s.cars.indexOfFirst { it.s("id") == seg[1] && it.s("owner") == me }
            if (i < 0) return err(404, "not found")
            s.cars[i] = JsonObject(s.cars[i] + c.body.filterKeys { it !in setOf("id", "owner") })
            Backend.json(200, carJson(s.cars[i], s))
        }
        else -> err(404, "no such endpoint: ${c.method} $p")
    }
}

/** A car as the app reads it: its fields plus whether its bluebook is approved. */
private fun carJson(car: JsonObject, s: NepGoState): JsonObject = JsonObject(car + mapOf(
    "verified" to JsonPrimitive(s.docs.any { it.kind == "bluebook" && it.ref == "car:${car.s("id")}" && it.status == "approved" }),
))

/** Straight-line distance of a request in km (haversine), when it has a drop. */
private fun distanceKm(r: JsonObject): Double? {
    val la1 = r.d("pickup_lat") ?: return null; val lo1 = r.d("pickup_lng") ?: return null
    val la2 = r.d("drop_lat") ?: return null; val lo2 = r.d("drop_lng") ?: return null
    val dLa = Math.toRadians(la2 - la1); val dLo = Math.toRadians(lo2 - lo1)
    val h = Math.sin(dLa / 2).let { it * it } + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dLo / 2).let { it * it }
    return 12742.0 * Math.asin(Math.sqrt(h))
}

/** The stand-in's rates: a ride's base, per km and minimum; a driver hire's call-out and per hour (NPR). */
private const val RIDE_BASE = 50.0
private const val RIDE_PER_KM = 35.0
private const val RIDE_MINIMUM = 100.0
private const val HIRE_CALLOUT = 300.0
private const val HIRE_PER_HOUR = 250.0

/** Fare estimate in NPR: a hire by the hour, a ride by distance with a minimum, rounded to 5. */
private fun fareEstimate(r: JsonObject): Double {
    val fare = if (r.s("kind") == "driver_hire") HIRE_CALLOUT + HIRE_PER_HOUR * (r.d("hours") ?: 1.0)
    else maxOf(RIDE_BASE + RIDE_PER_KM * (distanceKm(r) ?: 0.0), RIDE_MINIMUM)
    return Math.round(fare / 5.0) * 5.0
}

/** Minutes to cover [km] of road (1.3 × the straight line) at about 22 km/h through town; at least one. */
private fun etaMin(km: Double): Int = maxOf(1, Math.ceil(km * 1.3 / 22.0 * 60.0).toInt())

/** Distance from the driver's last position to a request's pickup, in km. */
private fun pickupKm(d: NgDriver, r: JsonObject): Double? {
    val la = d.lat ?: return null; val lo = d.lng ?: return null
    return distanceKm(buildJsonObject {
        put("pickup_lat", la); put("pickup_lng", lo); put("drop_lat", r.d("pickup_lat")); put("drop_lng", r.d("pickup_lng"))
    })
}

/** The review desk's decision (the admin console is not part of the app): approves [userId]'s documents and driver record. */
internal fun Backend.nepGoApprove(userId: String) {
    val s = nepgo
    s.docs.filter { it.owner == userId }.forEach { it.status = "approved" }
    s.drivers[userId]?.status = "approved"
}

/** The review desk's staff: [userId] becomes a NepGo admin, who reviews driver applications. */
internal fun Backend.nepGoMakeAdmin(userId: String) { nepgo.admins += userId }

/** Who has rated trip [tripId] (the stand-in's record, read by tests). */
internal fun Backend.nepGoRatedBy(tripId: String): Set<String> = nepgo.trips.first { it.id == tripId }.rated.toSet()

/** The car bookings renters made (the stand-in's record, read by tests). */
internal fun Backend.nepGoRentals(): List<JsonObject> = nepgo.rentals.toList()
