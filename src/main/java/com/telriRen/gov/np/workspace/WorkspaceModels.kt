package com.telriRen.gov.np.workspace

import org.json.JSONObject
import java.util.UUID

/** Canonical bot id. */
const val DIGIBOT_ID = "bot.digibot"
val ADDON_KINDS = listOf("expenses", "income", "budget", "summary", "tasks", "loans")

/** Fresh 16-hex block id. */
fun blockId(): String = UUID.randomUUID().toString().replace("-", "").take(16)

/**
 * Absent or JSON-null keys give the default, so a null never reads back as the text "null".
 */
internal fun JSONObject.str(k: String, d: String = "") = if (has(k) && !isNull(k)) optString(k, d) else d
internal fun JSONObject.strOrNull(k: String) = if (has(k) && !isNull(k)) optString(k) else null
/**
 * Absent or null keys give null, not 0.
 */
internal fun JSONObject.longOrNull(k: String) = if (has(k) && !isNull(k)) optLong(k) else null

/** Installed addons derived from block set (order-stable by first appearance). */
fun addonsOf(blocks: List<Block>): List<String> =
    blocks.mapNotNull { (it as? Block.Addon)?.addon }.distinct()
