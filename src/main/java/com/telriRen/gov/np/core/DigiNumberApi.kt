package com.telriRen.gov.np.core

import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/**
 * DigiNumber REST client, a thin layer over [Api].
 */
object DigiNumberApi {

    /**
     * Another user's public card as returned by a lookup.
     */
    data class Card(
        val publicId: String,
        val handle: String?,
        val displayName: String,
        val initials: String,
        /** Avatar photo id, or null when there is none. */
        val avatarPhotoId: String?,
        val verified: String?,
    )

    /** The viewer's relation to the looked-up user. */
    data class Relation(
        val self: Boolean,
        val status: String,
        val followsMe: Boolean,
        val requestedMe: Boolean,
        val canMessage: Boolean,
        val canCall: Boolean,
        val blockedByMe: Boolean,
    )

    /** A DigiNumber resolution: the number (raw + both display forms), its kind and link. */
    data class Lookup(
        val number: String,
        val display: String,
        val displayNe: String,
        val link: String,
        val kind: String,
        /**
         * The number the lookup was redirected from, or null when it resolved directly.
         */
        val redirectedFrom: String?,
        val card: Card,
        val relation: Relation,
    )

    /** The caller's own number, its lookup setting and the change allowance state. */
    data class Mine(
        val number: String,
        val display: String,
        val displayNe: String,
        val link: String,
        val kind: String,
        val lookup: String,
        val change: Change,
    )

    data class Change(val eligible: Boolean, val deadlineMs: Long)

    /** One number offered for a change. */
    data class Option(val number: String, val display: String)

    /** The change allowance with the numbers currently offered. */
    data class Options(val eligible: Boolean, val deadlineMs: Long, val options: List<Option>)

    /**
     * Missing keys, explicit JSON nulls and empty strings all yield null, so callers can fall back
     * with ?:. isNull is checked first so a JSON null never comes back as text.
     */
    private fun str(json: JSONObject, k: String): String? = if (json.isNull(k)) null else json.optString(k).ifEmpty { null }

    private fun mine(o: JSONObject): Mine {
        val number = o.optString("number")
        // When the change object is absent, the allowance reads as not eligible with a deadline of
        // 0.
        val change = o.optJSONObject("change")
        return Mine(
            number = number,
            display = str(o, "display") ?: DigiNumber.format(number),
            displayNe = str(o, "display_ne") ?: DigiNumber.formatNe(number),
            link = str(o, "link") ?: DigiNumber.link(number),
            kind = o.optString("kind", "personal"),
            lookup = o.optString("lookup", "everyone"),
            change = Change(
                eligible = change?.optBoolean("eligible") ?: false,
                deadlineMs = change?.optLong("deadline_ms") ?: 0L,
            ),
        )
    }

    /** GET /v1/diginumber/me — the caller's own number. */
    suspend fun me(): Mine = mine(JSONObject(Api.rawJson("GET", "/v1/diginumber/me")))

    /** GET /v1/diginumber/me/options — the current change allowance and the offered numbers. */
    suspend fun options(): Options {
        val o = JSONObject(Api.rawJson("GET", "/v1/diginumber/me/options"))
        val arr = o.optJSONArray("options")
        // The count is 0 when options is missing. Entries that aren't objects or have an empty
        // number are dropped rather than failing the whole list.
        val opts = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val item = arr?.optJSONObject(i) ?: return@mapNotNull null
            val number = item.optString("number")
            if (number.isEmpty()) null else Option(number, str(item, "display") ?: DigiNumber.format(number))
        }
        return Options(
            eligible = o.optBoolean("eligible"),
            deadlineMs = o.optLong("deadline_ms"),
            options = opts,
        )
    }

    /** POST /v1/diginumber/me/change — switch the caller's number to [number]. */
    suspend fun change(number: String): Mine =
        mine(JSONObject(Api.rawJson("POST", "/v1/diginumber/me/change", JSONObject().put("number", number).toString())))

    /** GET /v1/diginumber/me/settings — the current lookup setting. */
    suspend fun lookupSetting(): String = JSONObject(Api.rawJson("GET", "/v1/diginumber/me/settings")).optString("lookup", "everyone")

    /** PUT /v1/diginumber/me/settings — set who may reach the caller via lookup. */
    suspend fun setLookupSetting(value: String): String {
        val o = JSONObject(Api.rawJson("PUT", "/v1/diginumber/me/settings", JSONObject().put("lookup", value).toString()))
        // If the response omits lookup, the requested value is returned as the new setting.
        return o.optString("lookup", value)
    }

    /**
     * The caller's own vCard as UTF-8 text.
     */
    suspend fun myVcard(): String =
        String(Api.rawBytes("/v1/diginumber/me/vcard", 64_000), Charsets.UTF_8)

    /**
     * The `error` code from a failed call's JSON body, or null when the body has none or isn't JSON.
     */
    fun errorCode(e: Api.ServerError): String? = runCatching {
        // The failure body is expected in the exception message. Text that isn't JSON makes the
        // parse throw, which runCatching turns into null, and an empty error string also gives
        // null.
        JSONObject(e.message.orEmpty()).optString("error").ifEmpty { null }
    }.getOrNull()

    /**
     * Outcome of a lookup. [Invalid] is the server's 400 answer.
     */
    sealed class LookupResult {
        data class Found(val lookup: Lookup) : LookupResult()
        object NotFound : LookupResult()
        object RateLimited : LookupResult()
        object Invalid : LookupResult()
        data class Failed(val message: String) : LookupResult()
    }

    /**
     * GET /v1/diginumber/{number} — resolve a number; server errors and failures map to a [LookupResult].
     */
    suspend fun lookup(number: String): LookupResult = try {
        val o = JSONObject(Api.rawJson("GET", "/v1/diginumber/$number"))
        // A missing card or relation becomes an empty object, so its fields fall back to "",
        // false, null or "none" instead of throwing.
        val card = o.optJSONObject("card") ?: JSONObject()
        val relation = o.optJSONObject("relation") ?: JSONObject()
        LookupResult.Found(
            Lookup(
                number = o.optString("number", number),
                display = str(o, "display") ?: DigiNumber.format(o.optString("number", number)),
                displayNe = str(o, "display_ne") ?: DigiNumber.formatNe(o.optString("number", number)),
                link = str(o, "link") ?: DigiNumber.link(o.optString("number", number)),
                kind = o.optString("kind", "personal"),
                redirectedFrom = str(o, "redirected_from"),
                card = Card(
                    publicId = card.optString("public_id"),
                    handle = str(card, "handle"),
                    displayName = card.optString("display_name"),
                    initials = card.optString("initials"),
                    avatarPhotoId = str(card, "avatar_photo_id"),
                    verified = str(card, "verified"),
                ),
                relation = Relation(
                    self = relation.optBoolean("self"),
                    status = relation.optString("status", "none"),
                    followsMe = relation.optBoolean("follows_me"),
                    requestedMe = relation.optBoolean("requested_me"),
                    canMessage = relation.optBoolean("can_message"),
                    canCall = relation.optBoolean("can_call"),
                    blockedByMe = relation.optBoolean("blocked_by_me"),
                ),
            ),
        )
    } catch (e: Api.ServerError) {
        // Only 404, 429 and 400 get their own result; every other status shares one generic
        // message.
        when (e.code) {
            404 -> LookupResult.NotFound
            429 -> LookupResult.RateLimited
            400 -> LookupResult.Invalid
            else -> LookupResult.Failed("Lookup isn't available right now.")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // This must stay after the ServerError catch. Any other failure, including a reply body
        // that isn't valid JSON, is reported as a connection problem.
        LookupResult.Failed("Couldn't reach the server. Check your connection.")
    }

    /**
     * GET /v1/diginumber/user/{ref} — the number of the given user, or null when there is none
     * or the call fails.
     */
    suspend fun forUser(ref: String): Option? = runCatching {
        // ref is form-encoded before going into the path, so "a b" is sent as "a+b" and a slash
        // can't add a path segment.
        val o = JSONObject(Api.rawJson("GET", "/v1/diginumber/user/${URLEncoder.encode(ref, "UTF-8")}"))
        val number = o.optString("number")
        // A reply without a number gives null, just as a failed call does.
        if (number.isEmpty()) null else Option(number, str(o, "display") ?: DigiNumber.format(number))
    }.getOrElse { if (it is CancellationException) throw it; null }
}
