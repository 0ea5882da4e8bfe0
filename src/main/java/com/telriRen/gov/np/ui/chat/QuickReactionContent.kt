package com.telriRen.gov.np.ui.chat

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Content shown inside the composer's AnimatedVisibility: a circular quick-reaction button
 * that gives haptic feedback and sends the current quick reaction when tapped.
 */
@Composable
internal fun AnimatedVisibilityScope.QuickReactionContent(
    view: View,
    onQuickReaction: (() -> Unit)?,
    quickReaction: String?,
) {
        // Padding precedes size, so the 48dp circle sits inside 4dp of end padding; clip precedes
        // clickable, keeping the ripple circular and the padding untappable.
        val buttonModifier = Modifier
            .padding(end = 4.dp)
            .size(48.dp)
            .clip(CircleShape)
            .clickable(onClickLabel = "Send quick reaction") {
                // Haptic feedback fires on every tap, even when onQuickReaction is null.
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onQuickReaction?.invoke()
            }

        Box(
            modifier = buttonModifier,
            contentAlignment = Alignment.Center,
        ) {
            // A missing quick reaction renders as empty text.
            ReactionGlyph(emoji = quickReaction ?: "", size = 30.dp)
        }
    }
