package com.telriRen.gov.np.core

/**
 * Chat list, merged.
 *
 * Seed rows, contacts, the DigiBot row and a row for each group thread are combined, then every row
 * whose peerId has a server thread summary takes that summary's
 * timestamp, preview and unread count. Rows are sorted by last activity.
 *
 * The DigiBot row is pinned to the top regardless.
 */
object Chats {

    /**
     * Fetch failures are caught for both contacts and threads, so the list is built from whatever
     * is available.
     */
    suspend fun merged(myUserId: String): List<ChatRowModel> {
        val rows = mutableListOf<ChatRowModel>()

        // Start from the seed rows.
        rows += seed.map { s ->
            ChatRowModel(
                id = s.id, name = s.name, suffix = s.suffix, initials = s.initials ?: s.iconChar ?: "?",
                avatarKey = s.avatarKey, timestamp = s.ts, preview = s.preview,
                showLock = s.showLock, showAttach = s.showAttach, unread = s.unread,
                sovereign = s.sovereign, isAi = s.isAi,
                routeId = s.routeId, peerId = if (s.isAi) "singha" else "peer.${s.routeId}",
                isRegistered = false,
            )
        }.toMutableList()

        // API contacts drop "bot." ids, so DigiBot comes only from the row below. On any
        // exception, Connections.contacts is used without that filter.
        val contacts = try {
            Api.contacts().filterNot { it.user_id.startsWith("bot.") }
        } catch (e: Exception) {
            Connections.contacts
        }

        // Palette index starts after the seed rows; with one seed row the first contact gets index
        // 1, "cs".
        var contactIdx = rows.size
        for (contact in contacts) {
            if (contact.user_id == myUserId) continue
            // The first row with a given peerId wins, so duplicates and the signed-in user are
            // skipped.
            if (rows.any { it.peerId == contact.user_id }) continue
            // Inserting at the front puts contacts above seed rows in reverse fetch order until
            // the sort.
            rows.add(0, ChatRowModel(
                id = contact.user_id,
                name = contact.display_name.ifBlank { "Member" },
                suffix = contact.title?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let { "· $it" },
                initials = contact.initials.ifEmpty { initialsOf(contact.display_name) },
                avatarKey = paletteAt(contactIdx++),
                timestamp = "new",
                preview = "Say hello",
                showLock = true,
                showAttach = false,
                unread = 0,
                sovereign = false,
                isAi = false,
                routeId = contact.user_id,
                peerId = contact.user_id,
                isRegistered = true,
                handle = contact.handle?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() },
            ))
        }

        // Skipped if a contact already has this peerId, so exactly one DigiBot row exists.
        if (rows.none { it.peerId == "bot.digibot" }) {
            rows.add(
                ChatRowModel(
                    id = "bot.digibot", name = "DigiBot", suffix = null, initials = "DB", avatarKey = "bot",
                    timestamp = "", preview = nl(
                        "Log spending, income and reminders",
                        "खर्च, आम्दानी र सम्झना राख्नुहोस्"
                    ), showLock = false, showAttach = false, unread = 0,
                    sovereign = false, isAi = false,
                    routeId = "bot.digibot", peerId = "bot.digibot",
                    isRegistered = true, handle = "digibot",
                )
            )
        }

        // API overlay: fold API thread summaries onto rows with a
        // matching peerId; such a row takes the summary's timestamp,
        // preview, and unread count.
        val apiThreads = try { Api.threads(myUserId) } catch (e: Exception) { emptyList() }
        // If two summaries share a peer_id, the last one wins.
        val byPeer = apiThreads.associateBy { it.peer_id }
        // A group has no contact behind it: its summary makes a row of its own, named by its thread meta.
        for (t in apiThreads) {
            if (!t.peer_id.startsWith("group.") || rows.any { it.peerId == t.peer_id }) continue
            val name = ChatSafety.metaFor(t.peer_id)?.group?.name?.takeIf { it.isNotBlank() } ?: "Group"
            rows.add(ChatRowModel(
                id = t.peer_id, name = name, suffix = null, initials = initialsOf(name),
                avatarKey = paletteAt(contactIdx++), timestamp = "", preview = "",
                showLock = false, showAttach = false, unread = 0, sovereign = false, isAi = false,
                routeId = t.peer_id, peerId = t.peer_id, isRegistered = true,
            ))
        }

        // The sort is stable. Rows without a summary sort as 0 and keep their current order below
        // every row with activity.
        val overlaid = rows.map { row ->
            val t = byPeer[row.peerId] ?: return@map row
            row.copy(
                timestamp = relativeTime(t.last_ts),
                // Show the decoded body; the undecryptable placeholder
                // is shortened to "Encrypted message".
                preview = if (t.last_body == "Encrypted message. Update the app to read it.") "Encrypted message"
                          else ChatWire.displayText(t.last_body),
                unread = t.unread.toInt(),
            )
        }.sortedByDescending { byPeer[it.peerId]?.last_ts ?: 0L }

        // DigiBot stays pinned at the very top regardless of its
        // timestamp.
        val ai = overlaid.indexOfFirst { it.peerId == "bot.digibot" }
        // Never -1, since the DigiBot row always exists; 0 means it is already first.
        return if (ai > 0) overlaid.toMutableList().apply { add(0, removeAt(ai)) } else overlaid
    }

    fun find(list: List<ChatRowModel>, routeId: String): ChatRowModel? =
        list.firstOrNull { it.routeId == routeId }
}
