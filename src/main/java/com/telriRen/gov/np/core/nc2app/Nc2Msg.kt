package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.Attachment
import com.telriRen.gov.np.core.nc2.Location

/** One rendered message. */
data class Nc2Msg(
    val key: String,
    val id: String,
    val seq: Long,
    val peer: String,
    val outgoing: Boolean,
    val ts: Long,
    val text: String = "",
    val atts: List<Attachment> = emptyList(),
    val loc: Location? = null,
    val kind: Kind = Kind.Text,
    val level: Level = Level.None,
    val note: String? = null,
    val tick: Tick = Tick.None,
    val reactions: List<Pair<String, String>> = emptyList(),
    val edited: Boolean = false,
    val deleted: Boolean = false,
    val code: String? = null,
    val failReason: String? = null,
    val replyTo: String? = null,
) {
    enum class Kind { Text, Placeholder, System }
    /**
     * Declaration order sets ordinal and compareTo, so None ranks lowest and Red highest.
     */
    enum class Level { None, Grey, Amber, Red }
    /**
     * Ordinals run Queued through Read with Failed last; reordering changes any comparison between
     * ticks.
     */
    enum class Tick { None, Queued, Sending, Stored, Delivered, Read, Failed }

    companion object {
        /** Conversation order: by message time first. */
        fun publishTs(m: Nc2Msg): Long = m.ts
        /** Tie-break for equal times: server order ([Nc2.sortKey]), so a notice at seq - 1 comes just before its row. */
        fun publishKeyTag(m: Nc2Msg): Long = Nc2.sortKey(m)
    }
}
