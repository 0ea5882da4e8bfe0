/*
 * Builds a message's long-press menu and draws it over the chat thread. buildActions turns the
 * message's flags into an ordered list of entries. MessageActionOverlay draws that list under an
 * optional reaction bar, next to the pressed bubble. Tapping a menu row closes the overlay and
 * then runs the entry. Tapping a reaction only reports its wire string through onReact. Taps on
 * the dimmed background close the overlay.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.AddReaction
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.offset
import com.telriRen.gov.np.core.nl

/** The long-press menu of a message: entries for [bubble], and the overlay with its reaction bar. */
fun buildActions(
    bubble: ChatMsg,
    editable: Boolean,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onReactions: () -> Unit,
    onForward: () -> Unit,
    onInfo: () -> Unit,
    onHide: () -> Unit,
    onUnsend: () -> Unit,
    onReport: (() -> Unit)?,
): List<MenuAction> {
    // The order of the appends is the menu order from top to bottom: Reply, Copy, More reactions,
    // Forward, Info, Hide for me, Unsend, Report.
    val out = ArrayList<MenuAction>()
    // A deleted message offers no Reply and, two lines down, no More reactions.
    if (!bubble.deleted) out += MenuAction(nl("Reply", "जवाफ"), Icons.AutoMirrored.Filled.Reply, run = onReply)
    if (bubble.canCopy) out += MenuAction(nl("Copy", "प्रतिलिपि"), Icons.Filled.ContentCopy, run = onCopy)
    if (!bubble.deleted) out += MenuAction(nl("More reactions", "थप प्रतिक्रिया"), Icons.Filled.AddReaction, run = onReactions)
    // Forward is offered when the message has copyable text, media, or both.
    if (bubble.canCopy || bubble.hasMedia) out += MenuAction(nl("Forward", "फर्वार्ड"), Icons.AutoMirrored.Filled.Forward, run = onForward)
    // Info appears only on outgoing messages.
    if (!bubble.incoming) out += MenuAction(nl("Info", "विवरण"), Icons.Filled.Info, run = onInfo)
    // Hide for me has no condition, so the returned list always has at least one entry.
    out += MenuAction(nl("Hide for me", "मेरो लागि लुकाउनुहोस्"), Icons.Filled.VisibilityOff, run = onHide)
    // Only our own delivered secure messages can be unsent.
    if (editable) out += MenuAction(nl("Unsend", "अनसेन्ड"), Icons.Filled.DeleteOutline, destructive = true, run = onUnsend)
    // A caller that passes null for onReport removes the entry. Like Unsend, it is marked
    // destructive, which the overlay draws in the danger colour.
    if (onReport != null) out += MenuAction(nl("Report", "रिपोर्ट"), Icons.Filled.Flag, destructive = true, run = onReport)
    return out
}

/**
 * Scrim over the thread with a reaction bar (quick reactions, or every kind when [expanded]) and
 * the action menu, placed at the pressed bubble's [anchor]. Tapping outside dismisses.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun MessageActionOverlay(
    bubble: ChatMsg,
    anchor: Rect,
    reactedEmojis: Set<String>,
    actions: List<MenuAction>,
    canReact: Boolean,
    expanded: Boolean,
    onReact: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Chat colours come from LocalChatColors, so the overlay follows the same palette as the
    // thread.
    val c = LocalChatColors.current
    val density = LocalDensity.current
    val none = remember { MutableInteractionSource() }
    // The scrim covers the thread with 35% black. Taps that no inner clickable consumes land here
    // and dismiss. The indication is null, so the scrim shows no ripple.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))
            .clickable(interactionSource = none, indication = null, onClick = onDismiss),
    ) {
        // The panel opens at the top of the pressed bubble (never above the screen's top).
        val top = with(density) { anchor.top.coerceAtLeast(0f).toInt() }
        // The panel is shifted down to the anchor's top edge. A negative top, for example -40 for
        // a bubble scrolled partly off screen, is clamped to 0. It sits at the start for incoming
        // messages and at the end for outgoing ones, matching the bubble's side.
        Column(
            Modifier.offset { IntOffset(0, top) }.padding(horizontal = 12.dp).align(
                if (bubble.incoming) Alignment.TopStart else Alignment.TopEnd,
            ),
            horizontalAlignment = if (bubble.incoming) Alignment.Start else Alignment.End,
        ) {
            // When canReact is false, both the reaction bar and the 8dp spacer below it are left
            // out.
            if (canReact) {
                // Expanded shows every ReactionKind entry. Otherwise only the quick subset is
                // shown.
                val kinds = if (expanded) ReactionKind.entries else ReactionKind.quick
                // The bar wraps at 320dp. After 6dp padding on each side, 308dp is left, which
                // fits seven 40dp cells with 2dp gaps (292dp); an eighth would need 334dp.
                FlowRow(
                    Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(24.dp)).background(c.elevated).padding(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Kinds already in reactedEmojis get the accentSoft background. A tap passes
                    // the kind's wire string to onReact and does not dismiss the overlay; what the
                    // tap does is up to the caller.
                    kinds.forEach { k ->
                        Box(
                            Modifier.size(40.dp).clip(CircleShape)
                                .background(if (k.wire in reactedEmojis) c.accentSoft else Color.Transparent)
                                .clickable { onReact(k.wire) },
                            contentAlignment = Alignment.Center,
                        ) { ReactionGlyph(emoji = k.wire, size = 26.dp) }
                    }
                }
                Spacer(Modifier.size(8.dp))
            }
            // The menu has a fixed width of 230dp.
            Column(Modifier.width(230.dp).clip(RoundedCornerShape(14.dp)).background(c.elevated)) {
                // A row calls onDismiss before a.run(). Each row's minimum width of 198dp is 230dp
                // minus 16dp of horizontal padding on each side.
                actions.forEach { a ->
                    Row(
                        Modifier.clickable { onDismiss(); a.run() }.padding(horizontal = 16.dp, vertical = 12.dp).widthIn(min = 198.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Destructive entries tint both their label and their icon with the danger
                        // colour.
                        val tint = if (a.destructive) c.danger else c.ink
                        // The label takes the leftover width, which pushes the icon to the row's
                        // end.
                        Text(a.label, color = tint, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // The icon has no content description; the label text carries the meaning.
                        Icon(a.icon, null, Modifier.size(20.dp), tint = tint)
                    }
                }
            }
        }
    }
}
