package com.telriRen.gov.np.core

import androidx.compose.ui.graphics.Color

object ChatSafety {

    data class ThemeRef(
        val id: String,
        val name: String,
        val accent: String?,
        val light: ThemeTokens,
        val dark: ThemeTokens,
    )

    data class ThemeTokens(
        val bg: Color,
        val outBg: List<Color>,
        val outText: Color,
        val inBg: Color,
        val inText: Color,
        val accent: Color,
        val meta: Color,
    )

    data class ThreadMeta(
        val thread: String,
        val threadPublicId: String,
        val kind: String,
        val nicknames: List<Nickname>,
        val theme: ThemeRef?,
        val quickReaction: String?,
        val mute: Mute,
        val group: GroupInfo?,
        val blocked: Boolean,
        val restricted: Boolean,
        val request: Boolean,
        val peerHidesRead: Boolean,
        val peerHidesOnline: Boolean,
        val updatedAtMs: Long,
    ) {
        /**
         * Exact, case-sensitive compare, so any other kind value counts as not a group.
         */
        val isGroup: Boolean get() = kind == "group"

        // Matches by user id, or by handle ignoring case and a leading "@"; blank nicknames count as none.
        fun nicknameFor(userId: String?, handle: String? = null): String? {
            // The first entry that matches either way wins, so an earlier handle match beats a
            // later id match. Only the argument loses its "@"; stored handles are compared as they
            // are.
            val n = nicknames.firstOrNull {
                (userId != null && userId.isNotEmpty() && it.userId == userId) ||
                    (handle != null && handle.isNotEmpty() &&
                        it.handle.equals(handle.removePrefix("@"), ignoreCase = true))
            }
            return n?.nickname?.takeIf { !it.isNullOrBlank() }
        }
    }
}
