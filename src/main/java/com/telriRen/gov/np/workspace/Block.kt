/*
 * Converts page blocks between JSON objects and a sealed set of Kotlin types. Block.from reads one
 * object by its "type" field, and listFrom reads an array in order; toJson and listToJson write
 * them back. Reading fills blank ids through blockId(), clamps heading levels and defaults tones,
 * so written output can differ from the input. Objects of any other type are held as Unknown and
 * written back as the same JSONObject instance.
 */
package com.telriRen.gov.np.workspace

import org.json.JSONArray
import org.json.JSONObject

/**
 * One block in a page's ordered list.
 *
 * Every block carries an [id]. Blocks of an unrecognized type are kept
 * verbatim and written back unchanged.
 */
sealed class Block {

    abstract val id: String

    /** Static prose: a heading (levels 1–3) or a paragraph. */
    data class Heading(override val id: String, val level: Int, val text: String) : Block()
    data class Paragraph(override val id: String, val text: String) : Block()

    /** A checklist with per-item completion. */
    data class Checklist(override val id: String, val items: List<CheckItem>) : Block()

    /** A horizontal divider. */
    data class Divider(override val id: String) : Block()

    /** A highlighted callout. [tone] defaults to "info". */
    data class Callout(
        override val id: String,
        val text: String,
        val tone: String = "info",
        val icon: String? = null
    ) : Block()

    /** An embedded add-on. */
    data class Addon(
        override val id: String,
        val addon: String,
        val config: AddonConfig
    ) : Block()

    /** An unrecognized type, preserved verbatim for round-trip. */
    data class Unknown(override val id: String, val raw: JSONObject) : Block()

    /**
     * Emits a "type" tag matching the one from dispatches on, so listToJson output can be read
     * back by listFrom. Levels are clamped again because a Heading built directly may hold any
     * Int: level 7 is written as 3, and level 0 as 1.
     */
    fun toJson(): JSONObject = when (this) {
        is Heading -> JSONObject()
            .put("id", id).put("type", "heading")
            .put("level", level.coerceIn(1, 3)).put("text", text)

        is Paragraph -> JSONObject()
            .put("id", id).put("type", "paragraph").put("text", text)

        is Checklist -> JSONObject()
            .put("id", id).put("type", "checklist")
            .put("items", JSONArray().also { arr ->
                for (it in items) arr.put(
                    JSONObject().put("id", it.id).put("text", it.text).put("done", it.done)
                )
            })

        is Divider -> JSONObject().put("id", id).put("type", "divider")

        is Callout -> JSONObject()
            .put("id", id).put("type", "callout").put("text", text).put("tone", tone)
            .also { if (icon != null) it.put("icon", icon) }

        is Addon -> JSONObject()
            .put("id", id).put("type", "addon")
            .put("addon", addon).put("config", config.toJson())

        is Unknown -> raw
    }

    companion object {
        /** Build a block from its JSON object. Unknown types become [Unknown]. */
        fun from(o: JSONObject): Block {
            val id = o.str("id").ifEmpty { blockId() }
            // A missing level reads as 2 before clamping, an empty tone becomes "info", and an
            // unmatched type becomes Unknown, which keeps the whole input object.
            return when (o.str("type")) {
                "heading" -> Heading(id, o.optInt("level", 2).coerceIn(1, 3), o.str("text"))
                "paragraph" -> Paragraph(id, o.str("text"))
                "checklist" -> {
                    // With no items array the checklist is empty. Entries that are not objects are
                    // skipped, and items with a blank id get one from blockId().
                    val arr = o.optJSONArray("items") ?: JSONArray()
                    val items = mutableListOf<CheckItem>()
                    for (j in 0 until arr.length()) {
                        val io = arr.optJSONObject(j) ?: continue
                        items += CheckItem(
                            io.str("id").ifEmpty { blockId() },
                            io.str("text"),
                            io.optBoolean("done")
                        )
                    }
                    Checklist(id, items)
                }
                "divider" -> Divider(id)
                "callout" -> Callout(
                    id, o.str("text"),
                    o.str("tone", "info").ifEmpty { "info" },
                    o.strOrNull("icon")
                )
                "addon" -> Addon(id, o.str("addon"), AddonConfig.from(o.optJSONObject("config")))
                else -> Unknown(id, o)
            }
        }

        /**
         * Keeps array order. A null array gives an empty list, and non-object entries are dropped,
         * so the result can be shorter than arr.
         */
        fun listFrom(arr: JSONArray?): List<Block> {
            if (arr == null) return emptyList()
            val out = mutableListOf<Block>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out += from(o)
            }
            return out
        }

        /**
         * Unknown entries go in as their stored raw objects, not copies.
         */
        fun listToJson(blocks: List<Block>): JSONArray =
            JSONArray().also { for (b in blocks) it.put(b.toJson()) }
    }
}
