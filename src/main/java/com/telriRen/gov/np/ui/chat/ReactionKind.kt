package com.telriRen.gov.np.ui.chat

// A reaction is a free-form single emoji on the wire; these are the *named* picks.
// `wire`/`aliases` map every accepted form of an emoji to the SAME kind (and the SAME key).
// The U+FE0F-stripped fallback covers rows that arrive without it.
enum class ReactionKind(val key: String, val wire: String, val aliases: Set<String> = emptySet()) {
    Love("love", "❤️", setOf("❤", "♥️", "♥", "💖", "💗", "@heart.fill")),
    Haha("haha", "😂", setOf("🤣", "😆", "😹")),
    Wow("wow", "😮", setOf("😯", "😲", "🤯")),
    Sad("sad", "😢", setOf("😭", "😿", "🥲")),
    Angry("angry", "😡", setOf("😠", "🤬")),
    // Tone-variable picks: aliases accept BOTH the base emoji AND every Fitzpatrick tone
    // variant so a toned reaction still resolves to this kind.
    Like("like", "👍", toned("👍") + "@hand.thumbsup.fill"),
    Namaste("namaste", "🙏", toned("🙏")),
    Ack("ack", "✅", setOf("@checkmark.seal.fill", "✔️", "✔")),
    Celebrate("celebrate", "🎉", setOf("🎊", "🥳")),
    Clap("clap", "👏", toned("👏")),
    Fire("fire", "🔥"),
    Noted("noted", "🔖", setOf("@bookmark.fill")),
    Question("question", "❓", setOf("@questionmark.circle.fill", "❔")),
    Urgent("urgent", "⚠️", setOf("⚠", "@exclamationmark.triangle.fill")),
    Okay("okay", "✋", toned("✋") + "@hand.raised.fingers.spread.fill"),
    Dislike("dislike", "👎", toned("👎") + "@hand.thumbsdown.fill");

    companion object {
        // Quick row = the five face reactions plus Like and Namaste.
        val quick: List<ReactionKind> = listOf(Love, Haha, Wow, Sad, Angry, Like, Namaste)
        val more: List<ReactionKind> = listOf(Ack, Celebrate, Clap, Fire, Noted, Question, Urgent, Okay, Dislike)

        // Picker rows for posts and comments.
        val post: List<ReactionKind> = listOf(Like, Love, Haha, Wow, Sad, Angry, Namaste)
        val comment: List<ReactionKind> = listOf(Like, Love)

        // One flat chip row of reaction choices.
        val quickReactionChoices: List<ReactionKind> =
            listOf(Love, Like, Haha, Wow, Sad, Namaste, Fire, Celebrate, Clap, Ack)

        private val byWire: Map<String, ReactionKind> by lazy {
            buildMap {
                for (kind in ReactionKind.entries) {
                    put(kind.wire, kind)
                    // Aliases go in after the wire form, and a later put replaces an earlier one,
                    // so a string listed under two kinds resolves to the later-declared kind.
                    for (a in kind.aliases) put(a, kind)
                }
            }
        }

        /**
         * Keys must stay unique; with a duplicate, associateBy keeps the last entry.
         */
        private val byKey: Map<String, ReactionKind> by lazy { entries.associateBy { it.key } }

        // Resolve a (possibly modifier-suffixed or variation-selector-normalised) emoji to its
        // named kind, or null for a free-form emoji that isn't one of these.
        fun of(emoji: String): ReactionKind? {
            // Surrounding whitespace never blocks a match; blank input finds no kind and returns
            // null.
            val trimmed = emoji.trim()
            // An exact match is tried first; the retry drops every U+FE0F from the input, so a
            // form carrying a selector the map lacks, such as "🔥" + U+FE0F, still resolves to
            // Fire.
            return byWire[trimmed] ?: byWire[trimmed.replace("\uFE0F", "")]
        }

        fun ofKey(key: String): ReactionKind? = byKey[key]
    }
}
