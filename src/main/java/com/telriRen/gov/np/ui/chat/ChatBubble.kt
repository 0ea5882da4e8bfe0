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
    minWidth: Dp,
    peerName: String,
    cb: RowCallbacks,
) {
    val colors = LocalChatColors.current
    val itemMsg = item.m
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Highlight wash behind the whole row while it is highlighted.
    val hlBg by animateColorAsState(
        if (highlighted) colors.highlight else Color.Transparent,
        tween(350), label = "hl",
    )

    // --- Swipe-to-reply state ---
    val offsetX = remember { Animatable(0f) }
    // Offsets are in pixels, so the dp thresholds are converted here. At density 2, triggerPx is
    // 128 and maxPx is 192. With the 0.55 damping, the finger must travel about 233px to arm.
    val triggerPx = with(density) { 64.dp.toPx() }
    // Caps the slide so the row can't be pulled far past the trigger. The lower clamp of 0 blocks
    // left swipes.
    val maxPx = with(density) { 96.dp.toPx() }
    var armed by remember { mutableStateOf(false) }

    val bg = hlBg
    val touch = itemMsg
    val isDeleted = touch.deleted
    // A larger gap separates message groups, while consecutive messages from one group sit 1.5dp
    // apart.
    val marginTop = if (item.firstInGroup) 6.dp else 1.5.dp
    val marginBottom = if (item.lastInGroup) 2.dp else 0.dp
    Box(
        Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(top = marginTop, bottom = marginBottom),
    ) {
        // Reply icon revealed behind the bubble as it's dragged.
        if (offsetX.value > 4f) {
            // The icon fades and grows with drag progress. At 32dp, frac is 0.5, giving alpha 0.5
            // and scale 0.8. At the trigger it is fully opaque at full size.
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

        // Deleted messages get no drag handler, so they can't be replied to. The detector restarts
        // when the message key changes.
        val swipe = Modifier
            .fillMaxWidth()
            .offset { IntOffset(offsetX.value.roundToInt(), 0) }
            .then(
                if (isDeleted) Modifier
                else Modifier.pointerInput(touch.key) {
                    // Dragging back below the trigger disarms, so the reply fires on release only
                    // if the row is still past 64dp. Either way the row springs back to 0.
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
                                // Haptic fires once per crossing into the armed zone, not on every
                                // drag frame.
                                armed = true
                                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                            } else if (armed && target < triggerPx) {
                                // Clearing the flag here lets a later crossing buzz again.
                                armed = false
                            }
                        },
                    )
                },
            )

        Column(
            modifier = swipe.padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (touch.incoming) Alignment.Start else Alignment.End,
        ) {
            // Sender name above the bubble, colored per sender.
            if (item.showName && senderName.isNotEmpty()) {
                // The sender's color comes from senderId and the dark flag, so one sender keeps
                // one color.
                val nameCol = nameColor(touch.senderId, colors.dark)
                Text(
                    senderName,
                    color = Color(nameCol.toULong()),
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = TailWidth + 10.dp, bottom = 2.dp),
                )
            }
            if (touch.voice != null) {
                VoiceRow(touch, cb)
            } else if (touch.unsupported) {
                // Padding by TailWidth lines the placeholder up with tailed bubbles.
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
                BubbleBody(item, msg, quotedName, highlighted, flag, maxWidth, minWidth, cb)
            }
            if (touch.reactions.isNotEmpty()) {
                // Pills are inset past the tail on the bubble's side and lifted 5dp so they
                // overlap the bubble's lower edge.
                ReactionPills(
                    touch.reactions, cb.me, touch.incoming, cb.nameOf,
                    Modifier
                        .padding(start = if (touch.incoming) TailWidth + 8.dp else 0.dp,
                            end = if (touch.incoming) 0.dp else TailWidth + 8.dp)
                        .offset(y = (-5).dp),
                ) { id -> cb.onReactionsTap(touch, id) }
            }
            // Retry gets the row's message, not the separately passed msg.
            Footer(touch, peerName) { cb.onRetry(touch) }
        }

    }
}
