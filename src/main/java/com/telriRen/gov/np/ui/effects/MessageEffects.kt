package com.telriRen.gov.np.ui.effects

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.telriRen.gov.np.core.ChatWire

/**
 * Body-based effect triggers. A message whose body contains one of these
 * phrases (case-insensitively) gets the paired effect.
 */
private val EFFECT_TRIGGERS: List<Trigger> = listOf(
    Trigger(listOf("good morning", "गुड मर्निङ", "शुभप्रभात"), EffectDescriptor(EffectKind.GoodMorning, EffectLayer.Background)),
    Trigger(listOf("good night", "गुड नाइट", "शुभरात्रि", "शुभ रात्रि"), EffectDescriptor(EffectKind.GoodNight, EffectLayer.Background)),
    Trigger(listOf("happy birthday", "जन्मदिनको शुभकामना", "शुभ जन्मदिन", "हेपी बर्थडे"), EffectDescriptor(EffectKind.HappyBirthday, EffectLayer.Sticker)),
)

/**
 * Detect a body-based effect on [body]. Returns null when nothing matches.
 * Caps the scan to the first 1500 characters so a long paste can't make
 * detection expensive.
 */
public fun detectEffect(body: String): EffectDescriptor? {
    if (body.isEmpty()) return null
    // The cap counts UTF-16 units, so a phrase that straddles index 1500 is not found.
    val scan = if (body.length > 1500) body.substring(0, 1500) else body
    val lower = scan.lowercase()
    for (trigger in EFFECT_TRIGGERS) {
        for (phrase in trigger.phrases) {
            // The first trigger in list order wins, so "good morning, happy birthday" yields
            // GoodMorning. Reordering EFFECT_TRIGGERS changes results.
            if (lower.contains(phrase.lowercase())) return trigger.effect
        }
    }
    return null
}

/**
 * Screen-effect trigger table: each role and the keywords that cue it.
 *
 * Two tiers per role:
 *  - **Latin** keywords: word-bounded regex + up to 6 trailing `[a-z]` letters,
 *    so English inflection ("congrats"→"congratulations") still fires while
 *    word-bounding rejects substrings ("flove" ≠ "love"). Case-insensitive.
 *  - **Non-ASCII** keywords (Devanagari, emoji): plain substring — Devanagari
 *    has no case, and its combining vowel signs defeat word boundaries.
 */
private val SCREEN_TABLE: List<Pair<ScreenEffect, List<String>>> = listOf(
    ScreenEffect.Balloons to listOf(
        "happy birthday", "hbd", "happy bday",
        "जन्मदिनको शुभकामना", "शुभ जन्मदिन",
    ),
    ScreenEffect.Confetti to listOf(
        "congratulations", "congrats", "congratz",
        "badhai", "बधाई",
    ),
    ScreenEffect.Festive to listOf(
        "happy dashain", "dashain",
        "tihar", "happy tihar",
        "namaste",
        "दशैंको शुभकामना", "दशैँको शुभकामना",
        "तिहारको शुभकामना", "नमस्ते",
    ),
    ScreenEffect.Love to listOf(
        "i love you", "love you", "love",
        "माया", "मायालु",
        "❤️", "❤", "♥️", "💕", "💖",
    ),
    ScreenEffect.Laugh to listOf(
        "hahaha", "haha", "lol", "lmao",
        "😂", "🤣", "हाहा", "हाँहाँ", "हा हा",
    ),
)

/** Compiled once from [SCREEN_TABLE]. */
private val SCREEN_MATCHERS: List<ScreenMatcher> = SCREEN_TABLE.map { (effect, keywords) ->
    val latin = mutableListOf<String>()
    val devanagari = mutableListOf<String>()
    for (kw in keywords) {
        // Any character at or above 0x80 sends the whole keyword to substring matching, so emoji
        // and mixed keywords are never word-bounded.
        if (kw.any { it.code >= 0x80 }) devanagari += kw else latin += kw
    }
    ScreenMatcher(
        effect = effect,
        // Word boundary = no neighbouring letter on either side; inflection
        // rides on `[a-z]{0,6}`. Non-ASCII keywords go substring below.
        regexes = latin.map {
            // Only letters break a match, so digits and punctuation count as boundaries. "lovely"
            // fires Love ("love" plus "ly"), and "love5" fires too. IGNORE_CASE also lets the
            // suffix be uppercase.
            Regex("(?<![\\p{L}])${Regex.escape(it)}[a-z]{0,6}(?![\\p{L}])", RegexOption.IGNORE_CASE)
        },
        subs = devanagari,
    )
}

/**
 * Detect a screen effect from a message body. Keyword/emoji cues only.
 * Blank bodies and bodies longer than 600 chars never match.
 */
public fun detectScreenEffect(body: String): ScreenEffect? {
    // Length counts UTF-16 units, so each emoji outside the basic plane uses two of the 600.
    if (body.isBlank() || body.length > 600) return null
    // Roles are tried in SCREEN_TABLE order and the first hit wins, so "happy birthday, love you"
    // gives Balloons, not Love.
    for (m in SCREEN_MATCHERS) {
        // The substring check is case-sensitive, which only matters for non-ASCII keywords.
        if (m.subs.any { body.contains(it) }) return m.effect
        if (m.regexes.any { it.containsMatchIn(body) }) return m.effect
    }
    return null
}

// ── Send effects ────────────────────────────────────────────────────────────
//
// Send/screen effects travel with the body, encoded and decoded by ChatWire.

/** Decode an incoming body into (display text, bubble effect, screen effect). */
public fun decodeFx(body: String): DecodedFx {
    val decoded = ChatWire.decodeEffects(body)
    // ofWire maps 0 and unknown wire values to null, so an untagged body decodes with no effects.
    return DecodedFx(
        text = decoded.text,
        bubble = SendFx.ofWire(decoded.bubble),
        screen = ScreenEffect.ofWire(decoded.screen),
    )
}

/** Attach effect tags to a body for sending. A null effect is encoded as wire value 0. */
public fun withSendFx(body: String, bubble: SendFx?, screen: ScreenEffect? = null): String =
    ChatWire.encodeEffects(body, bubble?.wire ?: 0, screen?.wire ?: 0)

/** System "animator duration scale", `0f` = the user turned animations off. */
@Composable
public fun animatorScale(): Float {
    val context = LocalContext.current
    // Falls back to 1f when the setting is absent or reading it throws.
    return runCatching { Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) }.getOrDefault(1f)
}

/** Whether screen/persistent effects should animate at all. */
@Composable
public fun shouldAnimate(): Boolean {
    val context = LocalContext.current
    val scale = runCatching { Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) }.getOrDefault(1f)
    // Any positive scale animates, and only 0 turns effects off.
    return scale > 0f
}
