/*
 * Holds the chat reaction artwork as ordered lists of RxLayer values, drawn back to front, and a
 * shared cache of parsed Compose paths. Small private builders (fill, line, dot, disc, face) turn
 * path strings, circles and ARGB Long colours into layers. The flag, the thumbs-up outline and the
 * per-kind table are each built lazily on first access. Callers either read nepal or likeOutline
 * directly or ask layers for a ReactionKind. Renderers turn each SvgPath string into a Path
 * through path, which parses a given string at most once for the life of the process.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/**
 * Reaction artwork, authored directly in Compose.
 *
 * Every glyph is an ordered stack of vector layers, rendered back to front.
 * Paths compile once and are cached, so every renderer resolves its path
 * through [path].
 */
object ReactionArt {

    /** Parsed paths, keyed by their path data. */
    private val cache = HashMap<String, Path>()

    /** Parses [d] once and returns the cached path afterwards. */
    fun path(d: String): Path = synchronized(cache) {
        // getOrPut runs the parser inside the lock, so two threads asking for the same string
        // never both parse it. If parsing throws, nothing is stored and the next call tries again.
        // Entries are never evicted, so the cache grows by one for each distinct string. Every
        // caller gets the same Path instance for a string, so changing a returned Path would
        // change it for all later lookups.
        cache.getOrPut(d) { PathParser().parsePathString(d).toPath() }
    }

    /**
     * 0xFF5A3A0A is larger than Int.MAX_VALUE, so Kotlin types this literal as Long, like every
     * colour in this object. The leading FF byte is the alpha channel, so the colour is fully
     * opaque. Haha, Wow and Sad draw their brows, eyes and mouths in this shared colour.
     */
    private val INK = 0xFF5A3A0A

    // region layer vocabulary

    private fun fill(d: String, c: Long) = RxLayer(RxShape.SvgPath(d), RxFill.Solid(c))

    /**
     * Builds a stroke-only layer with no fill. Round caps and joins are the default. Namaste's
     * centre line and Celebrate's stripes pass round = false for square ends. Opacity is below 1
     * only for the heart's highlight, at 0.55.
     */
    private fun line(
        d: String, c: Long, w: Float, round: Boolean = true, opacity: Float = 1f,
    ) = RxLayer(RxShape.SvgPath(d), stroke = RxStroke(c, w, opacity, round))

    /**
     * A filled circle with no stroke, centred at (x, y) with radius r.
     */
    private fun dot(x: Float, y: Float, r: Float, c: Long) =
        RxLayer(RxShape.Circle(x, y, r), RxFill.Solid(c))

    /** A tinted circular backing: the thumbs-up puck, the hands tile. */
    private fun disc(from: Long, to: Long) = RxLayer(
        RxShape.Circle(12f, 12f, 10.5f),
        RxFill.Linear(from, to, 1.5f, 22.5f),
    )

    /** The four emoji faces share one disc, split by tint. */
    private fun face(angry: Boolean) = listOf(
        RxLayer(
            RxShape.Circle(12f, 12f, 10.5f),
            RxFill.Radial(
                if (angry) 0xFFFFB27A else 0xFFFFE27A,
                if (angry) 0xFFE0442C else 0xFFF4B42A,
                9.9f, 8.22f, 15.75f,
            ),
        ),
        // A thin rim around the face.
        RxLayer(
            RxShape.Circle(12f, 12f, 10.5f),
            stroke = RxStroke(
                if (angry) 0xFFB8321C else 0xFFC98C12,
                0.8f, opacity = 0.45f, round = false,
            ),
        ),
    )

    // endregion

    /** The Nepal flag. */
    val nepal: List<RxLayer> by lazy {
        // The first layer is the pennant: a crimson fill with a blue stroke, passed positionally
        // as the third argument. The two white shapes sit on top of it. The pole stroke, from
        // (4,15) down to (4,21), comes last, so it is painted over everything else. Like
        // likeOutline, the pole passes null as its stroke colour.
        listOf(
            RxLayer(
                RxShape.SvgPath("M4 3 L18 9 L10 9 L20 15 L4 15 Z"),
                RxFill.Solid(0xFFDC143C),
                RxStroke(0xFF1D4ED8, 1.4f),
            ),
            fill("M9 5.8 A2 2 0 1 0 10.2 7.6", 0xFFFFFFFF),
            fill("M8.5 11.2 L10.4 12.5 L9.8 12.5 L11.5 14 L7 14 Z", 0xFFFFFFFF),
            RxLayer(RxShape.SvgPath("M4 15v6"), stroke = RxStroke(null, 1.4f)),
        )
    }

    /** Thumbs-up outline, drawn with strokes only. */
    val likeOutline: List<RxLayer> by lazy {
        // Both layers are strokes of width 1.8 with a null colour. The cuff rectangle runs from
        // (3,10) to (7,21), which makes it 4 wide and 11 tall. The thumb path starts at (7,21) and
        // closes along x = 7 up to y = 10, so the two shapes share that edge.
        listOf(
            RxLayer(
                RxShape.SvgPath("M7 21h10.2a2 2 0 0 0 2-1.7l1.3-7.5A2 2 0 0 0 18.5 9.5H14.5V5.6A2.6 2.6 0 0 0 11.9 3l-.4.9L7.8 10v11z"),
                stroke = RxStroke(null, 1.8f),
            ),
            RxLayer(RxShape.SvgPath("M3 10h4v11H3z"), stroke = RxStroke(null, 1.8f)),
        )
    }

    /** Artwork per reaction kind. */
    private val table: Map<ReactionKind, List<RxLayer>> by lazy {
        // There are sixteen entries. Since the map is lazy, no layer is built until the first call
        // to layers. The four faces each call face(), which supplies a gradient disc and a thin
        // rim as their first two layers. The list appended with + follows those two, so the
        // features are drawn over the disc and rim. Angry alone passes true, which swaps both
        // tints. Like, Dislike, Namaste, Clap, Question and Okay put disc first, so their white
        // glyph is painted over it. The disc circle, centred at 12 with radius 10.5, spans 1.5 to
        // 22.5, the same 1.5 and 22.5 passed to its linear gradient. Any kind missing from this
        // map falls back to the empty list returned by layers.
        mapOf(
            ReactionKind.Love to listOf(
                RxLayer(
                    RxShape.SvgPath(
                        "M12 21.2l-1.4-1.3C5.4 15.3 2 12.2 2 8.4 2 5.3 4.4 3 7.4 3c1.8 0 3.5.8 4.6 2.1C13.1 3.8 14.8 3 16.6 3 19.6 3 22 5.3 22 8.4c0 3.8-3.4 6.9-8.6 11.5z",
                    ),
                    RxFill.Linear(0xFFFF6B86, 0xFFE0173F, 3f, 21.2f),
                ),
                // Glossy highlight on the heart.
                line("M6.2 6.2c.7-.7 1.7-1 2.6-.8", 0xFFFFFFFF, 1.3f, opacity = 0.55f),
            ),
            // Haha: tears of joy on a golden face with an open grin.
            ReactionKind.Haha to face(angry = false) + listOf(
                line("M6.3 9.4c.9-1.3 2.4-1.3 3.3 0M14.4 9.4c.9-1.3 2.4-1.3 3.3 0", INK, 1.5f),
                fill("M6.2 12.6h11.6c-.3 3.6-2.8 5.9-5.8 5.9s-5.5-2.3-5.8-5.9z", 0xFF6B2A12),
                fill("M8.6 16.4c1-.9 2.1-1.3 3.4-1.3s2.4.4 3.4 1.3c-.9 1.3-2.1 2-3.4 2s-2.5-.7-3.4-2z", 0xFFF0626B),
                fill("M6.9 12.6h10.2v1.1H6.9z", 0xFFFFFFFF),
                fill("M3.4 10.6c-.9 1.3-1.2 2.4-.6 3.1.6.6 1.6.3 1.9-.6.3-.8-.3-1.6-1.3-2.5zM20.6 10.6c.9 1.3 1.2 2.4.6 3.1-.6.6-1.6.3-1.9-.6-.3-.8.3-1.6 1.3-2.5z", 0xFF4FB3F5),
            ),
            ReactionKind.Wow to face(angry = false) + listOf(
                line("M6.6 6.9c.8-.8 2-.9 2.9-.4M17.4 6.9c-.8-.8-2-.9-2.9-.4", INK, 1.3f),
                RxLayer(RxShape.Oval(8.6f, 10f, 1.3f, 1.8f), RxFill.Solid(INK)),
                RxLayer(RxShape.Oval(15.4f, 10f, 1.3f, 1.8f), RxFill.Solid(INK)),
                RxLayer(RxShape.Oval(12f, 16f, 2.3f, 2.9f), RxFill.Solid(0xFF6B2A12)),
            ),
            ReactionKind.Sad to face(angry = false) + listOf(
                line("M6.8 8.3c.9-.2 1.9-.8 2.4-1.6M17.2 8.3c-.9-.2-1.9-.8-2.4-1.6", INK, 1.3f),
                dot(8.7f, 11f, 1.25f, INK),
                dot(15.3f, 11f, 1.25f, INK),
                line("M8.6 17.3c1-1.2 2.1-1.8 3.4-1.8s2.4.6 3.4 1.8", INK, 1.5f),
                fill("M16.4 12.9c-.8 1.3-1.1 2.3-.6 3 .5.6 1.5.4 1.8-.4.3-.8-.3-1.7-1.2-2.6z", 0xFF4FB3F5),
            ),
            ReactionKind.Angry to face(angry = true) + listOf(
                line("M6 8.2l3.6 1.6M18 8.2l-3.6 1.6", 0xFF4A1406, 1.6f),
                dot(8.8f, 11.6f, 1.2f, 0xFF4A1406),
                dot(15.2f, 11.6f, 1.2f, 0xFF4A1406),
                line("M8.8 17.2c.9-.8 2-1.2 3.2-1.2s2.3.4 3.2 1.2", 0xFF4A1406, 1.6f),
            ),
            ReactionKind.Like to listOf(
                disc(0xFF4A9CF0, 0xFF1E63C8),
                // White glyph over the tinted disc.
                fill(
                    "M7 11h2.2v6.6H7zM10.2 17.6V11l2.6-4.3c.3-.5.8-.7 1.3-.5.6.2.9.8.8 1.4l-.5 2.5h3c.9 0 1.5.8 1.3 1.7l-1 4.6c-.2.7-.8 1.2-1.5 1.2z",
                    0xFFFFFFFF,
                ),
            ),
            ReactionKind.Dislike to listOf(
                disc(0xFF9AA1AC, 0xFF5F6671),
                fill(
                    "M17 13h-2.2V6.4H17zM13.8 6.4V13l-2.6 4.3c-.3.5-.8.7-1.3.5-.6-.2-.9-.8-.8-1.4l.5-2.5h-3c-.9 0-1.5-.8-1.3-1.7l1-4.6c.2-.7.8-1.2 1.5-1.2z",
                    0xFFFFFFFF,
                ),
            ),
            ReactionKind.Namaste to listOf(
                disc(0xFFFFB547, 0xFFE07A12),
                fill("M11.4 5.6c.3-.4.6-.4.6.2v11.6l-2.7 1.4c-.5.3-1.1 0-1.1-.6l.2-3.3-1.3-1.7c-.3-.4-.3-.9 0-1.3zM12.6 5.6c-.3-.4-.6-.4-.6.2v11.6l2.7 1.4c.5.3 1.1 0 1.1-.6l-.2-3.3 1.3-1.7c.3-.4.3-.9 0-1.3z", 0xFFFFFFFF),
                line("M12 6v11.4", 0xFFE07A12, 0.7f, round = false),
            ),
            ReactionKind.Ack to listOf(
                // Badge with a check mark.
                fill(
                    "M12 1.5l2.6 1.9 3.2-.4.9 3.1 2.8 1.6-1 3.1 1 3.1-2.8 1.6-.9 3.1-3.2-.4L12 22.5l-2.6-1.9-3.2.4-.9-3.1L2.5 16.3l1-3.1-1-3.1 2.8-1.6.9-3.1 3.2.4z",
                    0xFF12805A,
                ),
                line("M7.8 12.2l2.8 2.8 5.6-5.6", 0xFFFFFFFF, 2.0f),
            ),
            // Celebrate: a party popper with confetti.
            ReactionKind.Celebrate to listOf(
                fill("M3 21l4.6-12.4 7.8 7.8z", 0xFFF4B42A),
                line("M5.1 15.3l3.6 3.6M6.5 11.5l6 6", 0xFFE0442C, 1.4f, round = false),
                dot(15.5f, 4.5f, 1.3f, 0xFFE0173F),
                dot(20f, 9f, 1.2f, 0xFF1E63C8),
                dot(19.5f, 3.5f, 1f, 0xFF12805A),
                line("M11.5 7.5c.5-2 2.3-2.6 2.8-4.3M16.5 12.5c2-.5 2.6-2.3 4.3-2.8", 0xFF7B1FA2, 1.3f),
            ),
            ReactionKind.Clap to listOf(
                disc(0xFFFFD65A, 0xFFF0A020),
                fill(
                    "M8.2 16.8l-2-4.6c-.3-.6 0-1.2.6-1.4.5-.2 1 0 1.3.5l1 1.9-1.6-4.8c-.2-.6.1-1.2.7-1.3.5-.2 1.1.1 1.3.7l1.3 3.6-.6-4.2c-.1-.6.3-1.1.9-1.2.6 0 1 .4 1.1 1l.9 4.8.2-2.5c.1-.6.5-1 1.1-.9.5 0 .9.5.9 1.1l-.4 5.6c-.2 2.5-2.1 4.2-4.5 4.2-1.3 0-2.6-.8-3.2-2.5z",
                    0xFFFFFFFF,
                ),
                line("M16.6 5.2l1.2-1.6M18.2 7.6l1.9-.6M14.5 4.2l.3-1.9", 0xFFFFFFFF, 1.2f),
            ),
            // Fire: a gradient flame with a lighter inner tongue.
            ReactionKind.Fire to listOf(
                RxLayer(
                    RxShape.SvgPath("M12 22c-4.1 0-7-2.9-7-6.8 0-3.2 2.1-5.3 3.6-7.2.4 1.7 1.3 2.8 2.4 3.3-.3-3.6 1.3-6.8 4.2-9.3.2 3.1 1.6 4.9 3 6.8 1.1 1.5 1.8 3.2 1.8 5.4 0 4.3-3.1 7.8-8 7.8z"),
                    RxFill.Linear(0xFFFFB02E, 0xFFE83A14, 2f, 22f),
                ),
                fill("M12 21c-1.9 0-3.2-1.4-3.2-3.2 0-1.8 1.3-3 2.5-4.4.2 1.2.9 1.9 1.7 2.1.1-1.3.6-2.2 1.3-3 .5 1.6 1.4 2.6 1.4 4.4 0 2.3-1.5 4.1-3.7 4.1z", 0xFFFFE27A),
            ),
            // Noted: a bookmark.
            ReactionKind.Noted to listOf(
                fill("M6 2.5h12c.6 0 1 .4 1 1v18l-7-4-7 4v-18c0-.6.4-1 1-1z", 0xFFC97A00),
            ),
            ReactionKind.Question to listOf(
                disc(0xFFA24BD0, 0xFF6A1B9A),
                line("M9.4 9.3c.2-1.6 1.3-2.6 2.8-2.6 1.6 0 2.8 1 2.8 2.4 0 1.1-.6 1.7-1.4 2.2-.7.5-1 .8-1 1.6v.5", 0xFFFFFFFF, 1.9f),
                dot(12.5f, 17f, 1.2f, 0xFFFFFFFF),
            ),
            ReactionKind.Urgent to listOf(
                fill("M12 2.2c.5 0 1 .3 1.3.8l9.1 16.2c.6 1-.2 2.3-1.3 2.3H2.9c-1.2 0-1.9-1.3-1.3-2.3L10.7 3c.3-.5.8-.8 1.3-.8z", 0xFFD32F2F),
                line("M12 8.5v5.6", 0xFFFFFFFF, 2.0f),
                dot(12f, 17.4f, 1.2f, 0xFFFFFFFF),
            ),
            // Okay: a white hand over a tinted disc.
            ReactionKind.Okay to listOf(
                disc(0xFF2CC7C0, 0xFF0E8C88),
                fill("M8.6 12.2V7.4c0-.6.4-1 1-1s1 .4 1 1v3.8-5c0-.6.4-1 1-1s1 .4 1 1v5-4c0-.6.4-1 1-1s1 .4 1 1v4.6-2.6c0-.6.4-1 1-1s1 .4 1 1v4.4c0 3.1-2.3 5.4-5.2 5.4-1.6 0-3-.7-3.9-1.9l-2-2.6c-.4-.5-.3-1.1.1-1.5.5-.4 1.1-.3 1.5.1z", 0xFFFFFFFF),
            ),
        )
    }

    /** Empty for a kind without artwork, never a crash. */
    fun layers(kind: ReactionKind): List<RxLayer> = table[kind].orEmpty()
}
