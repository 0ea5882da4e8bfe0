/*
 * Renders chat message rows in Compose. MessageRow lays out a row with an optional sender name,
 * one of three bubble kinds (voice, unsupported placeholder or the full BubbleBody), reaction
 * pills and a footer. It also adds a damped swipe-right gesture that calls the reply callback when
 * the row is released past a threshold. BubbleBody keeps per-message animation state keyed on the
 * message key: send-effect scale, alpha and rotation, an invisible-ink reveal timer and a
 * double-tap pulse. Smaller composables draw the quote block, link card, metadata row with
 * delivery tick, reaction chips, typing indicator, date separator and ink veil, all coloured from
 * LocalChatColors. User actions mostly leave through the RowCallbacks passed down, but link cards
 * open through LinkRouter directly.
 */
package com.telriRen.gov.np.ui.chat

import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.components.UnsupportedMessageText
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import com.telriRen.gov.np.ui.components.AudioBubble
import com.telriRen.gov.np.ui.components.VoiceAttachment
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import com.telriRen.gov.np.ui.components.ChatBubbleText
import com.telriRen.gov.np.ui.components.linkify
import com.telriRen.gov.np.ui.effects.EffectKind
import com.telriRen.gov.np.ui.effects.GoodMorningEffect
import com.telriRen.gov.np.ui.effects.GoodNightEffect
import com.telriRen.gov.np.ui.effects.HappyBirthdayEffect
import com.telriRen.gov.np.ui.effects.SendFx
import com.telriRen.gov.np.ui.screens.Nc2Attachment
import com.telriRen.gov.np.ui.screens.Nc2LocationCard
import kotlinx.coroutines.delay
import com.telriRen.gov.np.ui.components.chatTextStyle
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.telriRen.gov.np.core.AppLanguage
import com.telriRen.gov.np.core.nl
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import kotlin.math.PI
import kotlin.math.sin
import androidx.compose.animation.core.RepeatMode
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Schedule
import kotlin.math.cos
import kotlin.random.Random
import android.net.Uri
import androidx.compose.material.icons.filled.Language
import androidx.compose.ui.platform.LocalContext
import com.telriRen.gov.np.browser.LinkRouter

/** Width of the bubble "tail" nub. */
val TailWidth = 7.dp

/**
 * One message row: optional sender name, the bubble itself (voice, unsupported
 * placeholder or regular body), reactions and footer, with swipe-right to reply.
 */
@Composable
fun MessageRow(
    item: ChatListItem.Msg,
    msg: ChatMsg?,
    quotedName: String,
    senderName: String,
    highlighted: Boolean,
    flag: Boolean,
    maxWidth: Dp,
    fxScale: Float,
    peerName: String,
    cb: RowCallbacks,
) {
    val colors = LocalChatColors.current
    val itemMsg = item.m
    val view = LocalView.current
    // The coroutine scope is needed because the offset animation is started from gesture
    // callbacks, which are not composable and cannot launch effects themselves.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Highlight wash behind the whole row while it is highlighted.
    val hlBg by animateColorAsState(
        if (highlighted) colors.highlight else Color.Transparent,
        tween(350), label = "hl",
    )

    // --- Swipe-to-reply state ---
    val offsetX = remember { Animatable(0f) }
    // Thresholds are in pixels for the current density. At density 2 the swipe arms at 128 px of
    // offset and stops at 192 px. Because each drag step is damped by 0.55, the finger must travel
    // about 233 px before it arms.
    val triggerPx = with(density) { 64.dp.toPx() }
    val maxPx = with(density) { 96.dp.toPx() }
    // armed records whether the offset is currently past the trigger. Haptic feedback therefore
    // fires once per outward crossing, and a reply is sent only if the finger lifts while the
    // offset is still past it.
    var armed by remember { mutableStateOf(false) }

    val bg = hlBg
    val touch = itemMsg
    val isDeleted = touch.deleted
    // Rows inside a group sit 1.5 dp apart. The first row of a group gets 6 dp above it and the
    // last gets 2 dp below, which visually separates consecutive groups.
    val marginTop = if (item.firstInGroup) 6.dp else 1.5.dp
    val marginBottom = if (item.lastInGroup) 2.dp else 0.dp
    // The highlight wash and group margins cover the full row width, behind and outside the
    // content that moves with the swipe.
    Box(
        Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(top = marginTop, bottom = marginBottom),
    ) {
        // Reply icon revealed behind the bubble as it's dragged.
        if (offsetX.value > 4f) {
            // frac grows from 0 at rest to 1 at the trigger point. Halfway to the trigger the icon
            // has alpha 0.5 and scale 0.8; beyond the trigger it stays fully visible at scale 1.
            val frac = (offsetX.value / triggerPx).coerceIn(0f, 1f)
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 12.dp)
                    .graphicsLayer {
                        alpha = frac
                        scaleX = 0.6f + 0.4f * frac
                        scaleY = 0.6f + 0.4f * frac
                    }
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(colors.surface),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.Reply,
                    contentDescription = l10n("Reply"),
                    modifier = Modifier.size(18.dp),
                    tint = colors.accent,
                )
            }
        }

        // The whole column is shifted by the animated offset. Deleted messages get no drag
        // detector, so they cannot be swiped to reply. Keying pointerInput on the message key
        // restarts the detector when the row starts showing a different message.
        val swipe = Modifier
            .fillMaxWidth()
            .offset { IntOffset(offsetX.value.roundToInt(), 0) }
            .then(
                if (isDeleted) Modifier
                else Modifier.pointerInput(touch.key) {
                    // Releasing or cancelling always clears armed and animates the row back to 0;
                    // only a release while armed calls onReply. Each drag step snaps the offset to
                    // the damped, clamped target. A leftward drag while already at 0 stays at 0
                    // and is left unconsumed, so other handlers can still receive it.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (armed) cb.onReply(touch)
                            armed = false
                            scope.launch { offsetX.animateTo(0f) }
                        },
                        onDragCancel = {
                            armed = false
                            scope.launch { offsetX.animateTo(0f) }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            // Damped drag so the row lags behind the finger.
                            val target = (offsetX.value + dragAmount * 0.55f)
                                .coerceIn(0f, maxPx)
                            if (target > 0 || dragAmount > 0) change.consume()
                            scope.launch { offsetX.snapTo(target) }
                            if (!armed && target >= triggerPx) {
                                // Crossing the trigger outward arms the swipe and plays a
                                // keyboard-tap haptic. Crossing back inward disarms it silently,
                                // so the user can cancel by dragging back before letting go.
                                armed = true
                                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                            } else if (armed && target < triggerPx) {
                                armed = false
                            }
                        },
                    )
                },
            )

        // Incoming bubbles align to the start and outgoing ones to the end. Every child of this
        // column moves with the swipe offset, including pills and footer.
        Column(
            modifier = swipe.padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (touch.incoming) Alignment.Start else Alignment.End,
        ) {
            // Sender name above the bubble, colored per sender.
            if (item.showName && senderName.isNotEmpty()) {
                // The name appears only when the list item asks for it and a name is known. Its
                // colour comes from nameColor on the sender id, so one sender keeps the same
                // colour on every row.
                val nameCol = nameColor(touch.senderId, colors.dark)
                Text(
                    senderName,
                    color = nameCol,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = TailWidth + 10.dp, bottom = 2.dp),
                )
            }
            // Exactly one bubble kind is drawn, checked in order: a voice attachment wins over the
            // unsupported flag, which in turn wins over the regular body.
            if (touch.voice != null) {
                VoiceRow(touch, cb)
            } else if (touch.unsupported) {
                // The unsupported placeholder gets its own rounded background, using the incoming
                // bubble colour or the accent-soft colour, and is inset by the tail width.
                Box(Modifier.padding(horizontal = TailWidth), contentAlignment = Alignment.TopStart) {
                    UnsupportedMessageText(
                        colors.muted,
                        Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (touch.incoming) colors.inBubble else colors.accentSoft)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            } else {
                BubbleBody(item, msg, quotedName, highlighted, flag, maxWidth, fxScale, cb)
            }
            // Reaction pills sit under the bubble, inset past the tail on the bubble's side and
            // pulled up 5 dp so they overlap its lower edge.
            if (touch.reactions.isNotEmpty()) {
                ReactionPills(
                    touch.reactions, cb.me, touch.incoming, cb.nameOf,
                    Modifier
                        .padding(start = if (touch.incoming) TailWidth + 8.dp else 0.dp,
                            end = if (touch.incoming) 0.dp else TailWidth + 8.dp)
                        .offset(y = (-5).dp),
                ) { id -> cb.onReactionsTap(touch, id) }
            }
            // The footer is composed for every row and draws nothing when there is no note, no
            // failure and no queued waiting state.
            Footer(touch, peerName) { cb.onRetry(touch) }
        }

    }
}


//region voice
@Composable
private fun VoiceRow(msg: ChatMsg, callbacks: RowCallbacks) {
    // Draws a voice message as an audio bubble with its metadata row below it. It requires
    // msg.voice to be non-null, which MessageRow checks before calling it.
    val colors = LocalChatColors.current
    val horizontal = if (msg.incoming) Alignment.Start else Alignment.End
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = horizontal) {
        AudioBubble(
            fileId = msg.voice!!.fileId,
            durationMs = msg.voice.durationMs,
            outgoing = !msg.incoming,
            encrypted = msg.encrypted,
        )
        Row(
            modifier = Modifier.padding(horizontal = TailWidth + 6.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            MetaRow(msg, colors.inMeta, colors.readTick)
        }
    }
}
//endregion


private fun isInkRevealed(state: MutableState<Boolean>): Boolean = state.value

/**
 * The ink reveal flag is read and written only through these two helpers. The flag lives in the
 * MutableState that BubbleBody remembers per message key.
 */
private fun setInkRevealed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Draws the regular message bubble and owns its per-message animations. It plays a one-shot send
 * effect when fresh is true, and hides invisible-ink text behind a particle veil until it is
 * tapped. It lays out the quote, attachments, link card and text with inline metadata. A double
 * tap overlays a reaction glyph or heart pulse, and a long press reports the bubble's window
 * bounds through callbacks.onLongPress.
 */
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
    // Incoming and outgoing bubbles take separate background, text and metadata colours from the
    // theme.
    val bg = if (m.incoming) c.inBubble else c.outBubble
    val txt = if (m.incoming) c.inText else c.outText
    val meta = if (m.incoming) c.inMeta else c.outMeta

    // Bubble bounds for the long-press menu
    val coord = remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Send effects state
    val scale = remember(m.key) { Animatable(1f) }
    // Scale, alpha and rotation start at their resting values. They are recreated whenever this
    // composable shows a different message key, so one message's effect does not carry over to
    // another.
    val alpha = remember(m.key) { Animatable(1f) }
    val rot = remember(m.key) { Animatable(0f) }
    // The send effect runs once per combination of message key and fresh flag. It plays only when
    // fresh is true and fxScale is positive, so an fxScale of 0 turns effects off entirely.
    LaunchedEffect(m.key, fresh) {
        if (!fresh || fxScale <= 0f) return@LaunchedEffect
        // dur scales a base duration by fxScale and keeps it at least 1 ms. With fxScale 0.5,
        // dur(220) is 110; with fxScale 0.001 it comes out as 0 and is raised to 1.
        val dur = { ms: Int -> (ms * fxScale).toInt().coerceAtLeast(1) }
        when (m.sendFx) {
            // Slam starts the bubble 2.3 times larger and invisible. A child coroutine fades it in
            // while the scale springs back with low damping. The haptic fires only after the
            // spring settles, because animateTo suspends until then.
            SendFx.Slam -> {
                scale.snapTo(2.3f); alpha.snapTo(0f)
                launch { alpha.animateTo(1f, tween(dur(220))) }
                scale.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 420f))
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
            SendFx.Loud -> {
                // Loud spins the bubble one full turn in parallel, then snaps rotation to 0, which
                // looks the same as 360 but resets the value. Meanwhile the scale pulses through
                // keyframes. At fxScale 1 it reaches 1.35 at 160 ms, 0.94 at 340, 1.18 at 520 and
                // 0.98 at 700, and rests at 1 at 900.
                launch { rot.animateTo(360f, tween(dur(650))); rot.snapTo(0f) }
                scale.animateTo(1f, keyframes {
                    durationMillis = dur(900)
                    1.35f at dur(160); 0.94f at dur(340); 1.18f at dur(520); 0.98f at dur(700); 1f at dur(900)
                })
            }
            SendFx.Gentle -> {
                // Gentle grows the bubble from 60% size and full transparency to normal over 1400
                // ms, with alpha and scale animating side by side.
                scale.snapTo(0.6f); alpha.snapTo(0f)
                launch { alpha.animateTo(1f, tween(dur(1400))) }
                scale.animateTo(1f, tween(dur(1400), easing = FastOutSlowInEasing))
            }
            else -> {}
        }
    }

    // Invisible Ink local reveal
    val reveal = remember(m.key) { mutableStateOf(false) }
    // Whenever the reveal flag becomes true, it is reset after 12 seconds. Tapping again before
    // then flips the key, which cancels the pending delay.
    LaunchedEffect(isInkRevealed(reveal)) {
        if (isInkRevealed(reveal)) {
            delay(12_000); setInkRevealed(reveal,false)
        }
    }
    // Text counts as inked only while the message uses the invisible-ink effect, is not deleted
    // and has not been revealed.
    val inked = m.sendFx == SendFx.InvisibleInk
            && !m.deleted && !isInkRevealed(reveal)

    // Double-tap heart pulse
    val heart = remember(m.key) { Animatable(0f) }
    // Double-tap animations run in this composition's scope, so they are cancelled if the bubble
    // leaves the composition.
    val scope = rememberCoroutineScope()

    // Link detection (first URL is previewed)
    val firstUrl = remember(m.text) { findUrls(m.text).firstOrNull()?.let { m.text.substring(it) } }
    // When a quote, a missing-quote placeholder or a link card is present, the content column
    // takes its maximum intrinsic width. Their fillMaxWidth blocks then stretch only as wide as
    // the widest child, not to the bubble's full maximum width.
    val intrinsicWidth = replyTo != null || m.replyMissing || firstUrl != null

    val bgEffect = m.bgEffect
    // The graphicsLayer applies the send-effect values around the bottom corner on the tail side:
    // bottom-left for incoming, bottom-right for outgoing. Outgoing bubbles use a two-colour
    // gradient when the theme defines outBubble2, and incoming ones get a thin border only in the
    // light theme. A long press is dropped when no coordinates are recorded or they are detached.
    Box(
            modifier = Modifier
                    .widthIn(max = width + TailWidth)
                    .graphicsLayer {
                        scaleX = scale.value; scaleY = scale.value
                        this.alpha = alpha.value; rotationZ = rot.value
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
                                    // A double tap on a live message reports the tap right away
                                    // and, in parallel, plays the overlay from 0 to 1 over 900 ms.
                                    // The overlay then snaps back to 0, which hides it again.
                                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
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
            // Good-morning and good-night effects fill the bubble behind its content. The
            // happy-birthday effect is drawn inside the content column instead.
            Box(Modifier.matchParentSize()) {
                when (bgEffect) {
                    EffectKind.GoodMorning -> GoodMorningEffect()
                    EffectKind.GoodNight -> GoodNightEffect()
                    else -> Unit
                }
            }
        }

        // The extra padding goes on the tail side. Incoming content starts 16 dp in and ends 9 dp
        // in; outgoing content is the reverse.
        val pl = (if (m.incoming) TailWidth else 0.dp) + 9.dp
        val pr = (if (m.incoming) 0.dp else TailWidth) + 9.dp
        Column(
                Modifier.then(if (intrinsicWidth) Modifier.width(IntrinsicSize.Max) else Modifier)
                        .padding(start = pl, top = 6.dp, end = pr, bottom = 5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Sticker effect (happy birthday): balloons rise above the text.
            if (bgEffect == EffectKind.HappyBirthday && !m.deleted) HappyBirthdayEffect()
            // URGENT pill
            if (m.urgent) {
                // Urgent messages begin with a small icon and label, drawn in the danger colour on
                // incoming bubbles and a fixed light colour on outgoing ones.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.PriorityHigh, null, Modifier.size(13.dp),
                            tint = if (m.incoming) c.danger else Color(0xFFFFC2CC))
                    Text(l10n("Urgent"), color = if (m.incoming) c.danger else Color(0xFFFFC2CC),
                            fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Quote block
            if (replyTo != null || m.replyMissing) {
                // When the replied-to message is loaded, the quote shows its sender and snippet.
                // When only replyMissing is set, a fixed heading and placeholder text stand in.
                // Both forms call onQuoteTap when clicked.
                val who = if (replyTo != null) replyText else "Reply"
                val q = replyTo?.snippet()
                        ?: "Original message not loaded"
                QuoteBlock(who, q, !m.incoming, onClick = { callbacks.onQuoteTap(m) })
            }
            // Attachments (NC2)
            if (!m.deleted) {
                val n2 = m.nc2Raw
                if (n2 != null) {
                    // Attachments with an empty fid are skipped, and a location card, if present,
                    // follows the attachments.
                    n2.atts.filter { it.fid.isNotEmpty() }
                            .forEach { Nc2Attachment(it, onDark = !m.incoming, color = txt) }
                    n2.loc?.let { Nc2LocationCard(it, txt) }
                }
                // Link preview: render as small card
                val url = firstUrl
                // Only the first URL gets a card, and deleted messages show neither attachments
                // nor a card.
                if (url != null) LinkPreview(url, !m.incoming)
            }

            // The metadata row is wrapped as a composable so the same content can be reused in
            // each of the three text branches below.
            val metaContent: @Composable () -> Unit = { MetaRow(m, meta, c.readTick) }

            Box(Modifier) {
                // There are three cases. A deleted message shows an italic label with the metadata
                // beside it. Non-empty text is linkified and drawn with its metadata. Empty text
                // shows only the metadata, at the bottom end.
                if (m.deleted) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(l10n("Message deleted"), color = txt.copy(alpha = 0.72f),
                                fontSize = 14.sp, fontStyle = FontStyle.Italic)
                        Spacer(Modifier.width(8.dp))
                        metaContent()
                    }
                } else if (m.text.isNotEmpty()) {
                    val linkStyleCol = if (m.incoming) c.linkIn else c.linkOut
                    // The URL list and the linkified text are remembered by text and link colour,
                    // so they are recomputed only when one of those changes.
                    val urls = remember(m.text) { findUrls(m.text) }
                    val annotated = remember(m.text, linkStyleCol) {
                        linkify(m.text, urls, linkStyleCol)
                    }
                    // Slam text is enlarged to 19 sp and Loud text shrunk to 13 sp; every other
                    // effect uses 15.5 sp.
                    val fontSize = when (m.sendFx) {
                        SendFx.Slam -> 19.sp; SendFx.Loud -> 13.sp; else -> 15.5.sp
                    }
                    // Inked text is made transparent rather than removed. The bubble keeps the
                    // size of the real text, and the veil drawn over it covers exactly that area.
                    Box(Modifier.graphicsLayer { this.alpha = if (inked) 0f else 1f }) {
                        ChatBubbleText(
                                id = m.key, text = annotated, color = txt, fontSize = fontSize,
                                metaColor = meta,
                                meta = metaContent,
                        )
                    }
                    if (inked) {
                        InkVeil(Modifier.matchParentSize(), txt)
                    }
                } else {
                    Box(Modifier.align(Alignment.BottomEnd)) { metaContent() }
                }
            }
        }

        // Double-tap float reaction
        val react = callbacks.quickReaction?.takeIf { ReactionKind.of(it) != ReactionKind.Love }
        // A configured quick reaction whose kind is not Love floats up as its glyph; otherwise the
        // heart is drawn. Scale rises linearly to 1.2 by h 0.35 and then eases to about 1.0 by h
        // 1, so h 0.175 gives 0.6. Alpha fades from 1 to 0 over the last 30%, so h 0.85 gives 0.5.
        if (heart.value > 0f && react != null) {
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                ReactionGlyph(react, 44.dp, Modifier.graphicsLayer {
                    val h = heart.value
                    val s = if (h < 0.35f) h / 0.35f * 1.2f else 1.2f - (h - 0.35f) * 0.3f
                    scaleX = s; scaleY = s
                    this.alpha = if (h > 0.7f) (1f - h) / 0.3f else 1f
                })
            }
        } else if (heart.value > 0f) {
            Canvas(Modifier.matchParentSize()) {
                val h = heart.value
                // The heart size is the bubble's smaller dimension capped at 90 dp, times the same
                // scale curve, and it is drawn at 80% of that in the centre. A 60 dp tall bubble
                // at the peak gives 60 × 1.2 × 0.8 = 57.6 dp.
                val s = (minOf(size.minDimension, 90.dp.toPx())) *
                        (if (h < 0.35f) h / 0.35f * 1.2f else 1.2f - (h - 0.35f) * 0.3f)
                drawHeart(Offset(size.width / 2, size.height / 2), s * 0.8f, Color(0xFFE8324B).copy(alpha = if (h > 0.7f) (1f - h) / 0.3f else 1f))
            }
        }
    }
}


// Shows a quoted name and snippet inside a tinted bubble, with colours chosen
// by whether the message is outgoing.
@Composable
fun QuoteBlock(
    name: String,
    snippet: String,
    isOutgoing: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Outgoing quotes use the out quote colours and incoming quotes the in set, so the quote
    // contrasts with the bubble it sits in.
    val colors = LocalChatColors.current
    val bg        = if (isOutgoing) colors.outQuoteBg       else colors.inQuoteBg
    val bar       = if (isOutgoing) colors.outQuoteBar      else colors.inQuoteBar
    val nameColor = if (isOutgoing) colors.outQuoteName     else colors.inQuoteName
    val textColor = if (isOutgoing) colors.outQuoteText     else colors.inQuoteText

    // The row is at least 140 dp wide. Setting its height to the minimum intrinsic height lets the
    // 4 dp accent bar's fillMaxHeight match the text block. Clicking is enabled only when onClick
    // is non-null.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(min = 140.dp)
            .height(IntrinsicSize.Min) // makes Row as tall as the texts
            .clip(RoundedCornerShape(9.dp))
            .background(bg)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Accent bar stretches with row height
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(bar)
        )

        Column(
            modifier = Modifier.padding(start = 8.dp, end = 10.dp, top = 5.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The name is cut to one ellipsised line and the snippet to two. The snippet's style
            // is built by chatTextStyle from the snippet text itself.
            Text(
                text = name,
                color = nameColor,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = snippet,
                style = chatTextStyle(snippet, 13.sp),
                color = textColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Width of the wedge on a bubble's bottom corner.

// Note/failure line and the in-list waiting placeholder, under a bubble.
@Composable
private fun Footer(msg: ChatMsg, who: String, onRetry: () -> Unit) {
    val c = LocalChatColors.current
    // Footer lines use the same tail inset, so they line up with the bubble content.
    val modifier = Modifier.padding(horizontal = TailWidth + 6.dp, vertical = 2.dp)

    // A note is shown whenever one is present, regardless of any failure or queued state.
    msg.note?.let {
        Text(it, modifier, color = c.amber, fontSize = 11.5.sp)
    }

    val fail = msg.failNote
    // A failure note takes precedence. Only when there is none can a queued message show the
    // waiting line, and only if the peer's name is non-empty.
    if (fail != null) {
        // A failure is specific to one message: plain wording, with Retry where it
        // can actually be retried.
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The failure text is prefixed with a localized Not sent label unless it already
            // equals the plain or localized Not delivered wording. l10n receives the English
            // wording and a second-language form. Weight without fill lets long text shrink, so
            // the Retry label stays on the row.
            Text(
                text = if (fail != "Not delivered" && fail != l10n("Not delivered"))
                    l10n(
                        "Not sent: $fail",
                        "\u092d\u0947\u091c\u093e \u0928\u0939\u0940\u0902 \u0917\u092f\u093e: $fail"
                    )
                else fail,
                color = c.danger,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f, fill = false),
            )
            // Retry is offered only for messages marked retryable, and tapping it calls onRetry.
            if (msg.retryable) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = l10n("Retry"),
                    color = c.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(onClick = onRetry)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
    } else if (msg.status == MsgStatus.Queued && who.isNotEmpty()) {
        // Queued until the peer updates the app.
        Text(
            text = l10n(
                "Waiting for $who to update the app",
                "$who \u0915\u0947 \u0910\u092a \u0905\u092a\u0921\u0947\u091f \u0915\u0930\u0928\u0947 \u0915\u0940 \u092a\u094d\u0930\u0924\u0940\u0915\u094d\u0937\u093e \u0939\u0948"
            ),
            color = c.faint,
            fontSize = 11.5.sp,
            modifier = modifier,
        )
    }
}

// Reaction pills under a bubble, grouped per emoji. The row is aligned to the start
// when `right` is set and to the end otherwise.
@Composable
fun ReactionPills(
    reactions: List<Pair<String, String>>,
    me: String,
    right: Boolean,
    nameOf: (String) -> String,
    modifier: Modifier = Modifier,
    onOpen: (String) -> Unit,
) {
    // Each pair becomes a ReactionLogic.Entry, and the resulting pills are remembered until the
    // reactions list or the current user id changes.
    val pills = remember(reactions, me) {
        ReactionLogic.pills(reactions.map { ReactionLogic.Entry(it.first, it.second) }, me)
    }
    // FlowRow wraps pills onto new lines. right packs them at the start, otherwise at the end;
    // MessageRow passes the incoming flag here.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(
            4.dp, if (right) Alignment.Start else Alignment.End
        ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        pills.forEach { pill ->
            key(pill.id) {
                // key ties each chip's remembered pop state to its pill id, so that state follows
                // the pill if the order of pills changes.
                ReactionPillChip(pill, nameOf) { onOpen(pill.id) }
            }
        }
    }
}

/* --------- emoji reactions --------- */

@Composable
private fun ReactionPillChip(
    pill: ReactionLogic.Pill,
    nameOf: (String) -> String,
    onClick: () -> Unit,
) {
    val colors = LocalChatColors.current
    val lang = AppLanguage.lang
    val pop = remember { androidx.compose.animation.core.Animatable(1f) }
    // prev starts at the count seen on first composition, so a newly appearing chip does not pop.
    var prev by remember { mutableIntStateOf(pill.count) }
    // Pop the glyph only when the count has grown since the last composition.
    androidx.compose.runtime.LaunchedEffect(pill.count) {
        // An unchanged or lower count only records the new value. A rise, such as 2 to 3, snaps
        // the glyph to 20% size and springs it back. If the count changes again mid-animation, the
        // effect restarts and compares against the last recorded value.
        if (pill.count <= prev) prev = pill.count
        else {
            pop.snapTo(0.2f)
            pop.animateTo(1f, androidx.compose.animation.core.spring(dampingRatio = 0.4f, stiffness = 520f))
            prev = pill.count
        }
    }
    // The label falls back to the raw wire value when the pill has no kind.
    val labelName = pill.kind?.label ?: pill.wire
    // Names are joined with commas. When the pill is mine, the id matching the first listed entry
    // is shown as the localized word for You; every other id goes through nameOf.
    val people = pill.by.joinToString(", ") { if (it == pill.by.firstOrNull() && pill.mine) nl("You","तपाईं","आप") else nameOf(it) }
    // The count is formatted by ReactionLogic.localDigits for the current language and used both
    // in the visible text and in the merged accessibility description.
    val count = ReactionLogic.localDigits(pill.count, lang)
    val a11y = nl("$labelName, $count: $people. Show who reacted", "$labelName, $count: $people। कसले प्रतिक्रिया दिए हेर्नुहोस्", "$labelName, $count: $people. दिखाएँ कि किसने प्रतिक्रिया दी")
    // An outer 1.5 dp rim in the chat background colour separates the pill from the bubble it
    // overlaps. The user's own reaction gets a tinted pill and a thicker accent border. The count
    // appears only above 1, and the end padding grows to make room for it.
    Row(
        modifier = Modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
            .background(colors.bg)
            .padding(1.5.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
            .background(if (pill.mine) colors.accentSoft else colors.elevated)
            .border(
                if (pill.mine) 1.dp else 0.6.dp,
                if (pill.mine) colors.accent.copy(alpha = 0.55f) else colors.rule,
                androidx.compose.foundation.shape.RoundedCornerShape(50),
            )
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = a11y }
            .height(24.dp)
            .padding(start = 5.dp, end = if (pill.count > 1) 7.dp else 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ReactionGlyph(emoji = pill.wire, size = 16.dp,
            modifier = Modifier.graphicsLayer { scaleX = pop.value; scaleY = pop.value })
        if (pill.count > 1) {
            Text(count, color = colors.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/* --------- Name colour --------- */

fun nameColor(id: String, dark: Boolean): Color {
    // Both palettes hold seven entries in matching positions, so a sender keeps the same slot in
    // the light and dark themes.
    val light = longArrayOf(0xFF0E5F3D, 0xFF8A3A14, 0xFF1E5AA8, 0xFF7A2E8A, 0xFFB0102F, 0xFF6B5A00, 0xFF00707A)
    val darkP = longArrayOf(0xFF6FD1A0, 0xFFF2A36B, 0xFF7DB2F5, 0xFFD39BE0, 0xFFFF8A9A, 0xFFE3CB5A, 0xFF5FD4DE)
    val p = if (dark) darkP else light
    // Masking with 0x7fffffff clears the sign bit so the index is never negative. A hash of -1
    // becomes 2147483647, and 2147483647 % 7 is 1. String.hashCode is equal for equal strings, so
    // an id always maps to the same colour.
    return Color(p[(id.hashCode() and 0x7fffffff) % p.size])
}

/* --------- Date separator --------- */

@Composable
fun DateSeparator(label: String) {
    // Centres the label in a rounded, bordered surface chip with 10 dp of space above and below
    // it.
    val colors = LocalChatColors.current
    Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        Text(
            label,
            modifier = Modifier
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                .background(colors.surface)
                .border(0.5.dp, colors.rule, androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = colors.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}


// ── Typing indicator ────────────────────────────────────────────────────────

/** Incoming-style bubble with three dots that rise one after another. */
@Composable
fun TypingBubble() {
    val c = LocalChatColors.current
    // phase loops linearly from 0 to 1 every 1100 ms and drives all three dots.
    val t = rememberInfiniteTransition(label = "typing")
    val phase by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = LinearEasing),
        ),
        label = "typingPhase",
    )
    val shape = remember { BubbleShape(true, true, false, false) }

    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 6.dp, bottom = 4.dp),
    ) {
        Row(
            Modifier
                .clip(shape)
                .background(c.inBubble)
                .then(
                    if (!c.dark) Modifier.border(0.6.dp, c.inBorder, shape)
                    else Modifier,
                )
                .padding(start = TailWidth + 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (i in 0 until 3) {
                // Each dot lags the previous one; it only lifts during the first 40% of its cycle.
                val local = ((phase - i * 0.18f) % 1f + 1f) % 1f
                // Kotlin's % keeps the sign of the dividend, so adding 1 and applying % again
                // wraps negative values into 0..1. At phase 0.1 the second dot gets 0.1 − 0.18 =
                // −0.08, which wraps to 0.92, so it stays down. A dot at local 0.2 is at the
                // sine's peak: it sits 5 dp higher at full alpha, while resting dots keep alpha
                // 0.55.
                val lift = if (local < 0.4f) sin(local / 0.4f * PI).toFloat() else 0f
                Box(
                    Modifier
                        .size(7.dp)
                        .graphicsLayer { translationY = -lift * 5f * density }
                        .clip(CircleShape)
                        .background(c.faint.copy(alpha = lift * 0.45f + 0.55f)),
                )
            }
        }
    }
}

/** Meta row: [edited] [older-format lock] time + tick (outgoing only). */
@Composable
fun MetaRow(m: ChatMsg, tint: Color, readTint: Color) {
    // Items appear left to right: the edited label (never on deleted messages), the older-format
    // lock icon, the time from timeLabel, and the delivery tick on outgoing messages only.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (m.edited && !m.deleted) {
            Text(
                l10n("edited "),
                color = tint,
                fontSize = 11.sp,
            )
        }
        if (m.olderFormat) {
            Icon(
                Icons.Filled.LockOpen,
                l10n("Older format"),
                modifier = Modifier.size(10.dp),
                tint = tint,
            )
            Spacer(Modifier.width(3.dp))
        }
        Text(
            timeLabel(m.ts),
            color = tint,
            fontSize = 11.sp,
        )
        if (!m.incoming) {
            Spacer(Modifier.width(3.dp))
            TickIcon(m.status, tint, readTint)
        }
    }
}

/** Delivery-status glyph for sent messages: clock → ✓ → ✓✓ (read tint). */
@Composable
fun TickIcon(s: MsgStatus, tint: Color, readTint: Color) {
    // None returns before anything is drawn, so a message with no status shows no tick. Sending
    // and Queued share the clock icon at a smaller 12 dp. Delivered and Read share the double
    // check and differ only by Read's tint. Failed uses its own fixed tint.
    val (vec, desc) = when (s) {
        MsgStatus.Sending, MsgStatus.Queued -> Icons.Filled.Schedule to "Sending"
        MsgStatus.Sent -> Icons.Filled.Check to "Sent"
        MsgStatus.Delivered -> Icons.Filled.DoneAll to "Delivered"
        MsgStatus.Read -> Icons.Filled.DoneAll to "Read"
        MsgStatus.Failed -> Icons.Filled.ErrorOutline to "Not sent"
        MsgStatus.None -> return
    }
    val iconTint = when (s) {
        MsgStatus.Read -> readTint
        MsgStatus.Failed -> Color(0xFFFF8A9A)
        else -> tint
    }
    Icon(
        vec,
        desc,
        modifier = Modifier.size(if (s == MsgStatus.Sending || s == MsgStatus.Queued) 12.dp else 15.dp),
        tint = iconTint,
    )
}

// ─────────────────────────────────────────────────────────────
// Ink-veil animator
// ─────────────────────────────────────────────────────────────

/**
 * Lightweight particle veil over the bubble: 140 randomly placed dots
 * pulse in size and alpha and sway sideways as `phase` loops 0→1.
 */
@Composable
private fun InkVeil(modifier: Modifier, color: Color) {
    val infinite = rememberInfiniteTransition(label = "ink")
    // phase restarts from 0 every 1600 ms rather than reversing.
    val phase by infinite.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "inkPhase",
    )
    // Precomputed seeds. Stored once so Canvas can use the same values
    // every frame.
    val seeds = remember {
        // Each seed holds x and y positions as fractions of the canvas plus a phase offset.
        // remember keeps them while the veil stays composed, so the dots do not jump from frame to
        // frame.
        List(140) {
            Triple(Random.nextFloat(), Random.nextFloat(), Random.nextFloat())
        }
    }
    Canvas(modifier) {
        // 6.283 is close to 2π, so each dot runs one sine cycle per phase loop, shifted by its own
        // seed. bob runs from 0 to 1, giving alpha 0.25 to 0.85 and a radius of 1.1 to 2.1 dp, and
        // drift sways the dot up to 3 px to either side.
        seeds.forEach { (rx, ry, alphaBase) ->
            val t = (phase + alphaBase) * 6.283f
            val bob = (sin(t) + 1f) / 2f   // 0..1
            val drift = cos(t) * 3f
            drawCircle(
                color = color.copy(alpha = 0.6f * bob + 0.25f),
                radius = bob * density + density * 1.1f,
                center = Offset(rx * size.width + drift, ry * size.height),
            )
        }
    }
}

/**
 * Link preview composable: draws a tappable card with the link's host, path and query.
 */
@Composable
private fun LinkPreview(url: String, isOutgoing: Boolean) {
    val c = LocalChatColors.current
    val context = LocalContext.current
    val normalized = if (url.startsWith("www.", ignoreCase = true)) "https://$url" else url
    val host = remember(normalized) {
        runCatching { (Uri.parse(normalized).host ?: "").removePrefix("www.") }.getOrDefault("")
    }
    // Path portion shown beneath the domain (e.g. "/abc123...")
    val path = remember(normalized) {
        // The path and query are joined with a question mark between them. A result of one
        // character or less, such as a bare slash, is dropped, so no second line is shown.
        runCatching {
            val u = Uri.parse(normalized)
            ((u.path ?: "") + (u.query?.let { "?$it" } ?: "")).let {
                if (it.length > 1) it else ""
            }
        }.getOrDefault("")
    }

    // The colours reuse the quote palette, so the card matches a QuoteBlock in the same bubble.
    val bg = if (isOutgoing) c.outQuoteBg else c.inQuoteBg
    val leftBar = if (isOutgoing) c.outQuoteBar else c.inQuoteBar
    val domainColor = if (isOutgoing) c.outQuoteName else c.inQuoteName
    val pathColor = if (isOutgoing) c.outQuoteText else c.inQuoteText

    // The whole card is clickable and opens the normalized link through LinkRouter. Any exception
    // thrown by that call is swallowed by runCatching.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(min = 160.dp)
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(9.dp))
            .background(bg)
            .clickable { runCatching { LinkRouter.open(context, normalized) } },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Colored left bar, stretches the full card height
        Box(
            Modifier
                .fillMaxHeight()
                .width(4.dp)
                .background(leftBar)
        )

        // Small globe icon with a faint tinted background square
        Box(
            modifier = Modifier
                .padding(start = 8.dp)
                .size(30.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(leftBar.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Language,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = domainColor
            )
        }

        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            // Domain (semi-bold)
            Text(
                text = host.ifEmpty { "Link" },
                color = domainColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Path / rest of URL (smaller, secondary)
            if (path.isNotEmpty()) {
                Text(
                    text = path,
                    color = pathColor,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
