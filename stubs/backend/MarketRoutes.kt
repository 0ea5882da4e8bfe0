/** Stand-in for the Marketplace endpoints (/v1/market/…): hub tiles, listings with filters, detail and the seller's phone, kept in memory. */
package backend

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/** One listing as posted (MarketApi.Listing's own fields), who posted it, and whether the seller shares a phone number. */
internal class MarketListing(val id: String, val sellerId: String, val fields: JsonObject, val sharePhone: Boolean, val createdMs: Long) {
    var views = 0
    /** Users who asked for the seller's number, with when. */
    val phoneReveals = ConcurrentHashMap<String, Long>()
    fun str(k: String): String = (fields[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
    fun district(): String = ((fields["location"] as? JsonObject)?.get("district") as? JsonPrimitive)?.contentOrNull.orEmpty()
}

internal class MarketState {
    /** The hub tiles GET /v1/market/home answers, in order (MarketApi.Tile's fields). */
    val tiles = CopyOnWriteArrayList(listOf(
        marketTile("property", "Property", "🏠", "/market/property"),
        marketTile("vehicle", "Vehicles", "🚗", "/market/vehicles"),
        marketTile("post", "Post an ad", "✍️", "/market/post"),
        marketTile("market", "Browse all", "🛒", "/market"),
    ))
    val listings = ConcurrentHashMap<String, MarketListing>()
}

private fun marketTile(mode: String, label: String, emoji: String, url: String) = buildJsonObject {
    put("key", mode); put("name", label); put("mode", mode); put("label", label); put("emoji", emoji); put("url", url); put("status", "live")
}

private val marketStates = ConcurrentHashMap<Backend, MarketState>()
internal val Backend.market: MarketState get() = marketStates.getOrPut(this) { MarketState() }

/** Posts a listing for [sellerId] (as the web's "post an ad" does) and returns its id. */
internal fun Backend.marketPost(sellerId: String, fields: JsonObject, sharePhone: Boolean = false): String {
    val id = "l_" + UUID.randomUUID().toString().take(8)
    market.listings[id] = MarketListing(id, sellerId, fields, sharePhone, System.currentTimeMillis())
    return id
}

private fun mErr(code: Int, e: String) = Backend.json(code, buildJsonObject { put("error", e) })

/** A listing as [me] sees it: the posted fields plus id, seller and what [me] may do with it. */
private fun Backend.listingJson(l: MarketListing, me: String): JsonObject {
    val seller = users[l.sellerId]
    val phone = (seller?.get("phone_number") as? JsonPrimitive)?.contentOrNull
    return JsonObject(l.fields + buildJsonObject {
        put("id", l.id)
        put("seller", buildJsonObject {
            put("public_id", l.sellerId)
            (seller?.get("handle") as? JsonPrimitive)?.contentOrNull?.let { put("handle", it) }
            (seller?.get("display_name") as? JsonPrimitive)?.contentOrNull?.let { put("display_name", it) }
        })
        put("mine", l.sellerId == me)
        put("can_message", l.sellerId != me && !chats.blocked(l.sellerId, me))
        put("phone_available", l.sharePhone && !phone.isNullOrBlank())
    })
}

internal fun Backend.marketRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    if (!p.startsWith("/v1/market/")) return null
    val st = market
    // Listings of sellers the user blocked are left out, as are ones taken down.
    val visible = st.listings.values.filter { !chats.blocked(me, it.sellerId) && it.str("status").ifBlank { "live" } == "live" }
    val seg = p.removePrefix("/v1/market/").split('/')
    return when {
        c.method == "GET" && p == "/v1/market/home" -> Backend.json(200, buildJsonObject {
            put("tiles", JsonArray(st.tiles))
            put("trending", JsonArray(visible.sortedWith(compareByDescending<MarketListing> { it.views }.thenByDescending { it.createdMs })
                .take(6).map { listingJson(it, me) }))
        })
        c.method == "GET" && p == "/v1/market/listings" -> {
            val q = c.query("q")?.trim()?.lowercase().orEmpty()
            val hits = visible.filter { l ->
                (c.query("vertical").isNullOrBlank() || l.str("vertical") == c.query("vertical")) &&
                    (c.query("deal").isNullOrBlank() || l.str("deal") == c.query("deal")) &&
                    (c.query("kind").isNullOrBlank() || l.str("kind") == c.query("kind")) &&
                    (c.query("district").isNullOrBlank() || l.district().equals(c.query("district"), ignoreCase = true)) &&
                    (q.isEmpty() || listOf("title", "description", "make", "model").any { l.str(it).lowercase().contains(q) })
            }.sortedByDescending { it.createdMs }
            val limit = c.query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 40
            Backend.json(200, buildJsonObject {
                put("items", JsonArray(hits.take(limit).map { listingJson(it, me) }))
                put("total", hits.size)
            })
        }
        c.method == "GET" && seg.size == 2 && seg[0] == "listings" -> {
            val l = visible.firstOrNull { it.id == seg[1] } ?: return mErr(404, "not_found")
            if (l.sellerId != me) l.views++
            Backend.json(200, listingJson(l, me))
        }
        c.method == "POST" && seg.size == 3 && seg[0] == "listings" && seg[2] == "phone" -> {
            val l = visible.firstOrNull { it.id == seg[1] } ?: return mErr(404, "not_found")
            val phone = (users[l.sellerId]?.get("phone_number") as? JsonPrimitive)?.contentOrNull
            if (!l.sharePhone || phone.isNullOrBlank()) return mErr(404, "no_phone")
            l.phoneReveals[me] = System.currentTimeMillis()
            Backend.json(200, buildJsonObject { put("phone", phone) })
        }
        else -> null
    }
}
