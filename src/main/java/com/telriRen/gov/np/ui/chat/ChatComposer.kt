/*
 * Renders a chat screen's bottom message composer and its top header in Jetpack Compose, with both
 * colored from LocalChatColors. The composer is fully controlled: the caller owns the text, the
 * reply draft, the error and the urgent flag, and each tap is handed back through a callback
 * instead of changing state here. Whether the text is blank decides most of the composer's layout:
 * it swaps send for mic, shows the camera and nudge controls, and shrinks the round button. The
 * header lays out back, a title block and caller-supplied trailing content in one row, then adds
 * the router's global items.
 */
package com.telriRen.gov.np.ui.chat

import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.WavingHand
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.components.GlobalItems
import com.telriRen.gov.np.ui.components.LocalRouter
import com.telriRen.gov.np.ui.components.chatTextStyle

/** The pill composer. */
@Composable
fun ChatComposer(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    reply: ReplyDraft?,
    onCancelReply: () -> Unit,
    errorText: String?,
    urgent: Boolean,
    onUrgentToggle: () -> Unit,
    onNudge: (() -> Unit)?,
    onSend: () -> Unit,
    onSendWithEffect: () -> Unit,
    onAttach: () -> Unit,
    onCamera: () -> Unit,
    onMic: () -> Unit,
    requester: FocusRequester? = null,
    nudgeLabel: String? = null,
    onNudgeTap: (() -> Unit)? = null,
) {
    val c = LocalChatColors.current
    val view = LocalView.current
    // isBlank treats whitespace as empty. For "   ", the round button shows the mic and a tap
    // records, but the placeholder is hidden, because that check uses isEmpty.
    val isEmpty = value.isBlank()
    // Resting at 0.94 while blank, the button grows to full size once text appears. The scale is
    // applied in graphicsLayer, so the button still takes its full 48dp in layout and nothing
    // around it shifts.
    val sendScale by animateFloatAsState(if (isEmpty) 0.94f else 1f, label = "sendScale")

    // Insets padding modifiers consume what they apply, so imePadding only adds the part of the
    // keyboard height beyond the navigation bar instead of stacking both.
    Column(Modifier.fillMaxWidth().background(c.bg).navigationBarsPadding().imePadding()) {
        HorizontalDivider(thickness = 0.5.dp, color = c.rule)
        // The error row appears only for a non-null value. An empty string still takes up a padded
        // row.
        if (errorText != null) {
            Text(errorText, color = c.danger, fontSize = 12.5.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
        }
        Row(Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.Bottom) {
            // weight(1f) gives the pill all the width left after the spacer, the optional quick
            // reaction and the 48dp send button. clip comes before background so the surface takes
            // the rounded shape.
            Column(Modifier.weight(1f).clip(RoundedCornerShape(24.dp)).background(c.surface)
                .border(0.6.dp, c.rule, RoundedCornerShape(24.dp))) {
                AnimatedVisibility(visible = reply != null, enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut()) {
                    reply?.let { r ->
                        Row(Modifier.padding(start = 6.dp, end = 6.dp, top = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // The quote takes the row's spare width, which keeps the 30dp cancel
                            // target pinned at the end.
                            QuoteBlock(r.name, r.snippet, false, null, Modifier.weight(1f))
                            Box(
                                Modifier.padding(start = 4.dp).size(30.dp).clip(CircleShape).clickable(onClick = onCancelReply),
                                contentAlignment = Alignment.Center,
                            ) { Icon(Icons.Filled.Close, l10n("Cancel reply"), Modifier.size(18.dp), tint = c.muted) }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    ComposerIcon(Icons.Filled.Add, "Attach", c.muted, onAttach)
                    // The placeholder shares this Box with the field, so it sits at the same start
                    // position as typed text rather than pushing it aside.
                    Box(Modifier.weight(1f).padding(vertical = 12.dp), contentAlignment = Alignment.CenterStart) {
                        // The field grows from one to six lines and then scrolls inside. Because
                        // the parent Row aligns to the bottom, the side icons stay on the last
                        // line as it grows.
                        BasicTextField(
                            value = value, onValueChange = onValueChange,
                            textStyle = chatTextStyle(value, 16.sp).merge(TextStyle(color = c.ink)),
                            cursorBrush = SolidColor(c.accent),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            minLines = 1, maxLines = 6,
                            modifier = Modifier.fillMaxWidth().then(if (requester != null) Modifier.focusRequester(requester) else Modifier),
                        )
                        // Since this uses isEmpty, not isBlank, typing a single space removes the
                        // placeholder even though the buttons still act as if nothing was typed.
                        if (value.isEmpty()) {
                            Text(placeholder, color = c.faint, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // The nudge icon needs both blank text and a callback. A null onNudge hides it
                    // for good.
                    if (isEmpty && onNudge != null) {
                        ComposerIcon(Icons.Filled.WavingHand, "Nudge", c.muted, onNudge)
                    }
                    // The urgent toggle is always present. Its label changes with the state so
                    // accessibility services announce what a tap will do, and active adds the
                    // tinted circle and smaller icon drawn in ComposerIcon.
                    ComposerIcon(
                        Icons.Filled.PriorityHigh,
                        if (urgent) "Urgent on: next message bypasses Do Not Disturb" else "Mark next message urgent",
                        if (urgent) c.danger else c.faint,
                        onUrgentToggle,
                        active = urgent,
                    )
                    // The camera is offered only before typing starts, which leaves room for the
                    // growing field.
                    if (isEmpty) ComposerIcon(Icons.Filled.PhotoCamera, "Camera", c.muted, onCamera)
                }
            }
            Spacer(Modifier.width(6.dp))
            // The quick reaction fades in only when the text is blank and both the label and the
            // tap handler are supplied.
            AnimatedVisibility(
                visible = isEmpty && nudgeLabel != null && onNudgeTap != null,
                enter = fadeIn(), exit = fadeOut(),
            ) {
                QuickReactionContent(view, onNudgeTap, nudgeLabel)
            }
            // The long-press haptic fires before the callback, so the feedback comes even if
            // onSendWithEffect is slow.
            val sendWithEffectClick = { view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); onSendWithEffect() }
            // A single circle serves two roles. With text, a tap gives a keyboard-tap haptic and
            // sends, and a long press sends with effect. While blank, a tap calls onMic and there
            // is no long-click action, so the click labels change with the mode.
            Box(
                Modifier.size(48.dp).graphicsLayer { scaleX = sendScale; scaleY = sendScale }
                    .clip(CircleShape).background(c.accent)
                    .combinedClickable(
                        onClick = { if (!isEmpty) { view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); onSend() } else onMic() },
                        onClickLabel = if (!isEmpty) "Send" else "Record voice note",
                        onLongClick = if (!isEmpty) sendWithEffectClick else null,
                        onLongClickLabel = if (!isEmpty) "Send with effect" else null,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The content description is null because the click labels already describe the
                // action.
                Icon(if (!isEmpty) Icons.AutoMirrored.Filled.Send else Icons.Filled.Mic, null,
                    Modifier.size(22.dp), tint = c.onAccent)
            }
        }
    }
}

/**
 * Wraps a 28dp visual circle in a 46dp touch target. The same label serves as the click label and
 * the icon's description. When active, the inner circle gets a faint danger tint and the icon
 * shrinks from 22dp to 18dp.
 */
@Composable
private fun ComposerIcon(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit, active: Boolean = false) {
    val c = LocalChatColors.current
    Box(Modifier.size(46.dp).clip(CircleShape).clickable(onClick = onClick, onClickLabel = label), contentAlignment = Alignment.Center) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(if (active) c.danger.copy(alpha = 0.14f) else Color.Transparent), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(if (active) 18.dp else 22.dp), tint = tint)
        }
    }
}

/** The chat header: back, title block, and trailing actions. */
@Composable
fun ChatHeader(
    title: String,
    subtitle: String?,
    highlighted: Boolean,
    initials: String,
    onBack: () -> Unit,
    onTitleClick: (() -> Unit)?,
    trailing: @Composable RowScope.() -> Unit,
) {
    val c = LocalChatColors.current
    Row(
        Modifier.fillMaxWidth().background(c.bg).statusBarsPadding().heightIn(min = 58.dp).padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back target is 48dp even though the arrow is 22dp, and it is labeled for
        // accessibility.
        Box(Modifier.size(48.dp).clip(CircleShape).clickable(onClick = onBack, onClickLabel = "Back"), contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, l10n("Back"), Modifier.size(22.dp), tint = c.ink)
        }
        // The title block becomes clickable only when onTitleClick is given. clip comes before
        // clickable so the ripple has rounded corners, and padding comes after so the whole padded
        // area responds.
        Row(
            Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                .then(if (onTitleClick != null) Modifier.clickable(onClick = onTitleClick) else Modifier)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = c.ink, fontSize = 16.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null or empty subtitle leaves only the title line. highlighted switches the
                // subtitle to the accent color at medium weight.
                if (!subtitle.isNullOrEmpty()) {
                    Text(subtitle, color = if (highlighted) c.accent else c.faint, fontSize = 12.5.sp,
                        fontWeight = if (highlighted) FontWeight.Medium else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Trailing runs in this Row's scope, so callers can use weight or alignment. It always
        // sits after the title block and before the global items.
        trailing()
        // The global top-bar items stay in every header.
        LocalRouter.current?.let { r ->
            GlobalItems(r, c.ink, false, true)
        }
    }
    // The divider is emitted outside the Row, as a second child of the caller's layout. It lands
    // under the header only when that parent stacks its children vertically.
    HorizontalDivider(thickness = 0.5.dp, color = c.rule)
}
