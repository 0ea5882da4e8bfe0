package com.telriRen.gov.np.core

import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

object RecsApi {
    suspend fun prefs(): Prefs = json.decodeFromString(Prefs.serializer(), call("GET", "/v1/recs/prefs"))

    suspend fun putPrefs(changes: Map<String, Any?>): Prefs {
        // Null values are sent as explicit JSON null rather than dropped.
        val body = JsonObject(changes.mapValues { (_, v) -> toJson(v) }).toString()
        return json.decodeFromString(Prefs.serializer(), call("PUT", "/v1/recs/prefs", body))
    }

    // Videos that fail to decode are skipped; each kept video's "rec" goes into the id→Rec map.
    private fun videosOf(arr: kotlinx.serialization.json.JsonElement): Pair<List<JhalakApi.Video>, Map<String, Rec>> {
        val m = mutableMapOf<String, Rec>()
        val list = (arr as? JsonArray)?.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val v = runCatching { JhalakApi.json.decodeFromJsonElement(com.telriRen.gov.np.core.jhalak.JhalakApi.Video.serializer(), obj) }.getOrNull() ?: return@mapNotNull null
            // A missing or undecodable "rec" keeps the video but adds no map entry; a repeated id
            // overwrites the earlier entry.
            rec(obj["rec"])?.let { m[v.id] = it }; v
        } ?: emptyList()
        return list to m
    }

    private fun rec(el: kotlinx.serialization.json.JsonElement?): Rec? =
        (el as? JsonObject)?.let { runCatching { json.decodeFromJsonElement(Rec.serializer(), it) }.getOrNull() }

    suspend fun profile(): Learned = json.decodeFromString(Learned.serializer(), call("GET", "/v1/recs/profile"))

    /**
     * The query parameter is added only when keepFeedback is true.
     */
    suspend fun clearHistory(keepFeedback: Boolean = false) { call("DELETE", "/v1/recs/history" + if (keepFeedback) "?keep_feedback=1" else "") }

    suspend fun export(): String = call("GET", "/v1/recs/export")

    /**
     * JsonNull is itself a JsonPrimitive, so it is filtered out here; a missing key, a
     * non-primitive value or JSON null all give null.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.let { it.takeIf { p -> p !is JsonNull }?.contentOrNull }
    private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
    /**
     * Collections convert element by element; a Map is not a Collection, so it falls to the last
     * branch and is sent as its toString text.
     */
    private fun toJson(v: Any?): kotlinx.serialization.json.JsonElement = when (v) {
        null -> JsonNull; is kotlinx.serialization.json.JsonElement -> v; is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v); is String -> JsonPrimitive(v); is Collection<*> -> JsonArray(v.map { toJson(it) }); else -> JsonPrimitive(v.toString())
    }

    /**
     * Throws if the response is not a JSON object.
     */
    private suspend fun getObj(path: String): JsonObject = json.parseToJsonElement(call("GET", path)).jsonObject

    private suspend fun call(method: String, path: String, body: String? = null): String = withContext(Dispatchers.IO) { doCall(path, body, method) }

    /**
     * Form-style encoding, so a space becomes "+".
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
}
