/** Stand-in endpoints of SMS spends: finance entries sent in bulk and the synced merchant rules, state in memory. */
package backend

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/** The SMS part's memory, one per Backend: finance entries and SMS rules by user id. */
private class SmsState {
    val entries = ConcurrentHashMap<String, MutableList<JsonObject>>()
    val rules = ConcurrentHashMap<String, JsonArray>()
}

private val smsStates = java.util.Collections.synchronizedMap(java.util.WeakHashMap<Backend, SmsState>())
private val Backend.sms: SmsState get() = smsStates.getOrPut(this) { SmsState() }

/** The finance entries [userId] has recorded, oldest first (each with its "id"). */
internal fun Backend.financeEntries(userId: String): List<JsonObject> =
    sms.entries[userId]?.let { synchronized(it) { it.toList() } } ?: emptyList()

/** The SMS rules [userId] last stored. */
internal fun Backend.smsRules(userId: String): JsonArray = sms.rules[userId] ?: JsonArray(emptyList())

/** Store [rules] for [userId], as another phone of the same account would have. */
internal fun Backend.putSmsRules(userId: String, rules: JsonArray) { sms.rules[userId] = rules }

internal fun Backend.smsRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    return when {
        c.method == "POST" && p == "/v1/finance/entries/bulk" -> {
            val list = sms.entries.getOrPut(me) { mutableListOf() }
            val incoming = (c.body["entries"] as? JsonArray) ?: JsonArray(emptyList())
            val results = synchronized(list) {
                buildJsonArray {
                    incoming.forEachIndexed { i, el ->
                        val e = el as? JsonObject
                        val kind = e?.get("kind")?.jsonPrimitive?.contentOrNull
                        val amount = e?.get("amount_paisa")?.jsonPrimitive?.longOrNull
                        val ref = e?.get("external_ref")?.jsonPrimitive?.contentOrNull
                        // One entry per external reference: a repeat is reported, not stored again.
                        val dup = ref?.let { r -> list.firstOrNull { it["external_ref"]?.jsonPrimitive?.contentOrNull == r } }
                        addJsonObject {
                            put("index", i)
                            when {
                                e == null || kind !in setOf("expense", "income") || amount == null || amount <= 0 -> put("status", "invalid")
                                dup != null -> { put("status", "duplicate"); put("id", dup["id"]!!) }
                                else -> {
                                    val id = addSmsEntry(me, e)   // with the workspace's entries, which finance reads
                                    list += JsonObject(e + ("id" to kotlinx.serialization.json.JsonPrimitive(id)))
                                    put("status", "created"); put("id", id)
                                }
                            }
                        }
                    }
                }
            }
            Backend.json(200, buildJsonObject { put("results", results) })
        }
        c.method == "GET" && p == "/v1/finance/sms-rules" ->
            Backend.json(200, buildJsonObject { put("rules", smsRules(me)) })
        c.method == "PUT" && p == "/v1/finance/sms-rules" -> {
            val rules = (c.body["rules"] as? JsonArray) ?: JsonArray(emptyList())
            sms.rules[me] = JsonArray(rules.filter { (it as? JsonObject)?.get("merchant")?.jsonPrimitive?.contentOrNull?.isNotBlank() == true })
            Backend.json(200, buildJsonObject { put("rules", smsRules(me)) })
        }
        else -> null
    }
}
