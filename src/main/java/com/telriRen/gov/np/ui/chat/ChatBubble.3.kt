package com.telriRen.gov.np.ui.chat

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.components.ChatBubbleText
import com.telriRen.gov.np.ui.components.linkify
import com.telriRen.gov.np.ui.effects.EffectKind
import com.telriRen.gov.np.ui.effects.GoodMorningEffect
import com.telriRen.gov.np.ui.effects.GoodNightEffect
import com.telriRen.gov.np.ui.effects.SendFx
import com.telriRen.gov.np.ui.screens.Nc2Attachment
import com.telriRen.gov.np.ui.screens.Nc2LocationCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val TailWidth = 7.dp // width reserved for the bubble tail

private fun isInkRevealed(state: MutableState<Boolean>): Boolean = state.value

private fun setInkRevealed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun InkVeil(modifier: Modifier, color: Color) {
    Canvas(modifier) {
        // The fixed seed makes every redraw place the same 120 specks, scaled to the current size,
        // so the veil does not flicker when the canvas is redrawn.
        val rnd = kotlin.random.Random(42)
        repeat(120) {
            drawCircle(
                color = color.copy(alpha = 0.45f),
                radius = rnd.nextFloat() * 1.6f + 0.3f,
                center = androidx.compose.ui.geometry.Offset(
                    rnd.nextFloat() * size.width,
                    rnd.nextFloat() * size.height,
                ),
            )
        }
    }
}

@Composable
private fun BubbleBody(
        msg: ChatListItem.Msg,
        replyTo: ChatMsg?,
        replyText: String,
        flag: Boolean, fresh: Boolean,
        width: Dp,
        fxScale: Float, callbacks: RowCallbacks
) {
    val c = LocalChatColors.current
    val m = msg.m

    val view =  LocalView.current

    val shape = remember(m.incoming, msg.firstInGroup, msg.lastInGroup) {
        BubbleShape(m.incoming, msg.firstInGroup, !msg.firstInGroup, !msg.lastInGroup)
    }
    val bg = if (m.incoming) c.inBubble else c.outBubble
    val txt = if (m.incoming) c.inText else c.outText
    val meta = if (m.incoming) c.inMeta else c.outMeta

    // Bubble bounds for the long-press menu
    val coord = remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Send effects state
    val scale = remember(m.key) { Animatable(1f) }
    // Keyed on the message key so a row reused for another message starts at rest.
    val alpha = remember(m.key) { Animatable(1f) }
    val rot = remember(m.key) { Animatable(0f) }
    // Effects replay only when the row is fresh and fxScale is above zero. A change to fxScale
    // alone does not restart this.
    LaunchedEffect(m.key, fresh) {
        if (!fresh || fxScale <= 0f) return@LaunchedEffect
        // Scales every duration by fxScale and never returns 0. For example, fxScale 0.5 turns 220
        // ms into 110 ms.
        val dur = { ms: Int -> (ms * fxScale).toInt().coerceAtLeast(1) }
        when (m.sendFx) {
            SendFx.Slam -> {
                scale.snapTo(2.3f); alpha.snapTo(0f)
                // The fade runs in a child coroutine alongside the spring. The haptic fires only
                // once the spring has settled, because animateTo suspends until then.
                launch { alpha.animateTo(1f, tween(dur(220))) }
                scale.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 420f))
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
            SendFx.Loud -> {
                // Snapping back to 0 after a full turn is invisible, since 360° and 0° look the
                // same, and it leaves the layer unrotated.
                launch { rot.animateTo(360f, tween(dur(650))); rot.snapTo(0f) }
                scale.animateTo(1f, keyframes {
                    durationMillis = dur(900)
                    // Keyframe times go through the same dur() as durationMillis, so they never
                    // fall past the end of the animation.
                    1.35f at dur(160); 0.94f at dur(340); 1.18f at dur(520); 0.98f at dur(700); 1f at dur(900)
                })
            }
            SendFx.Gentle -> {
                scale.snapTo(0.6f); alpha.snapTo(0f)
                launch { alpha.animateTo(1f, tween(dur(1400))) }
                scale.animateTo(1f, tween(dur(1400), easing = FastOutSlowInEasing))
            }
            else -> {}
        }
    }

    // Invisible Ink local reveal
    val reveal = remember(m.key) { mutableStateOf(false) }
    // Keyed on the reveal flag, so turning it true starts a 12 s timer that hides the text again.
    // Tapping again before then sets it false, which cancels the running timer.
    LaunchedEffect(isInkRevealed(reveal)) {
        if (isInkRevealed(reveal)) {
            delay(12_000); setInkRevealed(reveal,false)
        }
    }
    // Deleted messages are never veiled.
    val inked = m.sendFx == SendFx.InvisibleInk
            && !m.deleted && !isInkRevealed(reveal)

    // Double-tap heart pulse
    val heart = remember(m.key) { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // Link detection (first URL is previewed)
    val firstUrl = remember(m.text) { findUrls(m.text).firstOrNull()?.let { m.text.substring(it) } }
    // Quote and link preview fill the width. IntrinsicSize.Max then sizes the column to its widest
    // child instead of stretching the bubble to the maximum width.
    val intrinsicWidth = replyTo != null || m.replyMissing || firstUrl != null

    val bgEffect = m.bgEffect
    Box(
            modifier = Modifier
                    .widthIn(max = width + TailWidth)
                    .graphicsLayer {
                        scaleX = scale.value; scaleY = scale.value
                        this.alpha = alpha.value; rotationZ = rot.value
                        // Scales and rotates about the bottom corner on the sender's side: left
                        // for incoming, right for outgoing.
                        transformOrigin = TransformOrigin(if (m.incoming) 0f else 1f, 1f)
                    }
                    .onGloballyPositioned { coord.value = it }
                    .clip(shape)
                    .then(if (!m.incoming && c.outBubble2 != null)
                        Modifier.background(Brush.linearGradient(listOf(c.outBubble, c.outBubble2)))
                    else Modifier.background(bg))
                    .then(if (m.incoming && !c.dark)
                        Modifier.border(0.6.dp, c.inBorder, shape) else Modifier)
                    .combinedClickable(
                            onLongClick = {
                                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                coord.value?.takeIf { it.isAttached }
                                        ?.let { callbacks.onLongPress(m, it.boundsInWindow()) }
                            },
                            onDoubleClick = {
                                if (!m.deleted) {
                                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    // Snapping to 0 first restarts a pulse that is already
                                    // running. The final snap back to 0 removes the overlay, which
                                    // draws only while heart is above 0.
                                    scope.launch {
                                        heart.snapTo(0f)
                                        heart.animateTo(1f, tween(900))
                                        heart.snapTo(0f)
                                    }
                                    callbacks.onDoubleTap(m)
                                }
                            },
                            onClick = {
                                if (m.sendFx == SendFx.InvisibleInk) setInkRevealed(reveal,!isInkRevealed(reveal))
                            }, ),
    ) {
        // Background full-bubble effect (good morning/night)
        if (bgEffect != null && !m.deleted) {
            Box(Modifier.matchParentSize()) {
                when (bgEffect) {
                    EffectKind.GoodMorning -> GoodMorningEffect()
                    EffectKind.GoodNight -> GoodNightEffect()
                    else -> Unit
                }
            }
        }

        // Reserves TailWidth on the tail side. Incoming padding is 16 dp at the start and 9 dp at
        // the end; outgoing is the reverse.
        val pl = (if (m.incoming) TailWidth else 0.dp) + 9.dp
        val pr = (if (m.incoming) 0.dp else TailWidth) + 9.dp
        Column(
                Modifier.then(if (intrinsicWidth) Modifier.width(IntrinsicSize.Max) else Modifier)
                        .padding(start = pl, top = 6.dp, end = pr, bottom = 5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // URGENT pill
            if (m.urgent) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.PriorityHigh, null, Modifier.size(13.dp),
                            tint = if (m.incoming) c.danger else Color(0xFFFFC2CC))
                    Text(l10n("Urgent"), color = if (m.incoming) c.danger else Color(0xFFFFC2CC),
                            fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Quote block
            if (replyTo != null || m.replyMissing) {
                // With the original missing, the header falls back to a plain label and the body
                // to a not-loaded notice.
                val who = if (replyTo != null) replyText else "Reply"
                val q = replyTo?.let { snippet(it) }
                        ?: "Original message not loaded"
                QuoteBlock(who, q, !m.incoming, onTap = { callbacks.onQuoteTap(m) })
            }
            // Attachments (NC2)
            if (!m.deleted) {
                val n2 = m.nc2Raw
                if (n2 != null) {
                    // Attachments with an empty fid are skipped.
                    n2.atts.filter { it.fid.isNotEmpty() }
                            .forEach { Nc2Attachment(it, mine = !m.incoming, txt) }
                    n2.loc?.let { Nc2LocationCard(it, txt) }
                }
                // Link preview: render as small card
                val url = firstUrl
                if (url != null) LinkPreview(url, !m.incoming)
            }

            val metaContent: @Composable () -> Unit = { metaLine(m, meta, c) }

            Box(Modifier) {
                if (m.deleted) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(l10n("Message deleted"), color = txt.copy(alpha = 0.72f),
                                fontSize = 14.sp, fontStyle = FontStyle.Italic)
                        Spacer(Modifier.width(8.dp))
                        metaContent()
                    }
                } else if (m.text.isNotEmpty()) {
                    val linkStyleCol = if (m.incoming) c.linkIn else c.linkOut
                    val urls = remember(m.text) { findUrls(m.text) }
                    val annotated = remember(m.text, linkStyleCol) {
                        linkify(m.text, urls, linkStyleCol)
                    }
                    // Slam text is drawn larger and Loud text smaller than the 15.5 sp default.
                    val fontSize = when (m.sendFx) {
                        SendFx.Slam -> 19.sp; SendFx.Loud -> 13.sp; else -> 15.5.sp
                    }
                    // Alpha 0 keeps the hidden text laid out, so the bubble keeps its size while
                    // the veil covers it.
                    Box(Modifier.graphicsLayer { this.alpha = if (inked) 0f else 1f }) {
                        ChatBubbleText(
                                messageKey = m.key, text = annotated, color = txt, fontSize = fontSize,
                                linkColor = if (m.incoming) c.accent else c.outText,
                                meta = metaContent,
                        )
                    }
                    if (inked) {
                        InkVeil(Modifier.matchParentSize(), txt)
                    }
                } else {
                    // A message with no text shows only the meta line, pinned to the bottom end.
                    Box(Modifier.align(Alignment.BottomEnd)) { metaContent() }
                }
            }
        }

        // Double-tap float reaction
        val react = callbacks.quickReaction?.takeIf { ReactionKind.of(it) != ReactionKind.Love }
        if (heart.value > 0f && react != null) {
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                ReactionGlyph(react, 44.dp, Modifier.graphicsLayer {
                    val h = heart.value
                    // Grows from 0 to 1.2 over h 0–0.35, then eases to about 1.0 at h = 1. Alpha
                    // holds at 1 until h 0.7, then drops linearly, for example to 0.5 at h 0.85.
                    val s = if (h < 0.35f) h / 0.35f * 1.2f else 1.2f - (h - 0.35f) * 0.3f
                    scaleX = s; scaleY = s
                    this.alpha = if (h > 0.7f) (1f - h) / 0.3f else 1f
                })
            }
        } else if (heart.value > 0f) {
            Canvas(Modifier.matchParentSize()) {
                val h = heart.value
                // Size is capped at the smaller of the bubble's shorter side and 90 dp, and the
                // heart is drawn at 0.8 of that.
                val s = (minOf(size.minDimension, 90.dp.toPx())) *
                        (if (h < 0.35f) h / 0.35f * 1.2f else 1.2f - (h - 0.35f) * 0.3f)
                drawHeart(this, Offset(size.width / 2, size.height / 2), s * 0.8f, Color(0xFFE8324B).copy(alpha = if (h > 0.7f) (1f - h) / 0.3f else 1f), filled = true)
            }
        }
    }
}

// ── Reply quote block ───────────────────────────────────────────────────────
@Composable
fun QuoteBlock(who: String, text: String, mine: Boolean, onTap: () -> Unit, modifier: Modifier = Modifier) {
    Row(
            modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(quoteSurface(mine))
                    .clickable(onClick = onTap)
                    .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically,
    ) {
        val accent = quoteAccent(mine)
        Box(Modifier.width(3.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(accent))
        Column(Modifier.padding(start = 9.dp, top = 5.dp, end = 9.dp, bottom = 5.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(who, color = quoteName(mine), fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(text, color = quoteText(mine), fontSize = 12.5.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ── Link preview (small card) ─────────────────────────────────────────────────
@Composable
private fun LinkPreview(url: String, mine: Boolean) {
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(quoteSurface(mine))
            .padding(8.dp)) {
        // Cut to 80 characters before layout, then shown on one line with an ellipsis.
        Text(url.take(80), color = quoteText(mine), fontSize = 11.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
    }
}
