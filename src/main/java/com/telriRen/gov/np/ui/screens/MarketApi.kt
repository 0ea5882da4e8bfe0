/*
 * Wraps the market endpoints: each call fetches raw JSON text through Api.rawJson and decodes it
 * with one shared Json instance into the serializable models declared here. Home carries tiles and
 * trending listings, Browse a page of listings with a total, and get returns one Listing in full.
 * media and web turn server paths into absolute URLs built on Api.baseUrl. No state is kept
 * between calls beyond the Json configuration.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.Api
import java.net.URLEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object MarketApi {

    /**
     * These settings let decoding tolerate payloads that differ from the models: unknown keys are
     * skipped, coerceInputValues turns a null for a non-null field into its default (a null title
     * becomes ""), and absent nullable keys decode as null.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            coerceInputValues = true
            isLenient = true
        }

    /**
     * Every field has a default, so a tile decodes from any subset of its keys.
     */
    @Serializable data class Tile(
        val key: String = "", val name: String = "", val status: String = "live", val blurb: String = "",
        val mode: Mode = "", val label: String = "", val url: String = "", val emoji: String = "", val routeTo: String? = null,
    )
    @Serializable data class Home(val tiles: List<Tile> = emptyList(), val trending: List<Listing> = emptyList())
    @Serializable data class Loc(val district: String = "", val municipality: String = "", val ward: Int? = null, val area_name: String = "")
    @Serializable data class Area(val sqft: Double = 0.0, val m2: Double = 0.0, val ropani: String = "", val bigha: String = "", val preferred: String = "ropani")
    @Serializable data class Person(val public_id: String = "", val handle: String? = null, val display_name: String = "DigiNepal member")
    @Serializable data class Photo(val id: String = "", val url: String = "")
    @Serializable data class Video(val jhalak_id: String = "")

    /**
     * Property fields (beds, baths, area) and vehicle fields (make through transmission) are
     * nullable and stay null when absent. attrs keeps any other values as untyped JsonElement.
     */
    @Serializable
    data class Listing(
        val id: String = "",
        val vertical: String = "",
        val deal: String = "",
        val kind: String = "",
        val title: String = "",
        val price_label: String = "",
        val location: Loc = Loc(),
        val beds: Int? = null,
        val baths: Int? = null,
        val area: Area? = null,
        val make: String? = null,
        val model: String? = null,
        val year: Int? = null,
        val km_driven: Long? = null,
        val fuel: String? = null,
        val transmission: String? = null,
        val owner_type: String = "owner",
        val verified_owner: Boolean = false,
        val status: String = "live",
        val cover_url: String? = null,
        val seller: Person = Person(),
        val can_message: Boolean = false,
        val phone_available: Boolean = false,
        val mine: Boolean = false,
        val description: String? = null,
        val photos: List<Photo>? = null,
        val video: Video? = null,
        val attrs: Map<String, JsonElement>? = null,
    )

    @Serializable data class Browse(val items: List<Listing> = emptyList(), val total: Int = 0, val unavailable: Boolean = false)
    @Serializable data class Phone(val phone: String = "")

    /** Prepends the API base URL to a server-relative media path (null if absent or blank). */
    fun media(path: String?): String? =
        path?.takeIf { it.isNotBlank() }?.let { "${Api.baseUrl()}$it" }

    /** Full URL of a web app page under `/next`. */
    fun web(path: String): String = "${Api.baseUrl()}/next$path"

    suspend fun home(): Home = json.decodeFromString(Api.rawJson("GET", "/v1/market/home"))

    /**
     * Entries with blank values are dropped, and only values are URL-encoded with form encoding.
     * For example, {"q": "ghar kathmandu", "deal": ""} yields "?q=ghar+kathmandu". If every value
     * is blank, the "?" is left off.
     */
    suspend fun browse(q: Map<String, String>): Browse {
        val qs = q.entries
            .filter { it.value.isNotBlank() }
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        return json.decodeFromString(Api.rawJson("GET", "/v1/market/listings" + if (qs.isEmpty()) "" else "?$qs"))
    }

    /**
     * id goes into the path as given, without encoding.
     */
    suspend fun get(id: String): Listing =
        json.decodeFromString(Api.rawJson("GET", "/v1/market/listings/$id"))

    /**
     * The number is requested with a POST that sends an empty JSON object as its body.
     */
    suspend fun phone(id: String): Phone =
        json.decodeFromString(Api.rawJson("POST", "/v1/market/listings/$id/phone", "{}"))
}
