package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.AppLanguage
import com.telriRen.gov.np.core.nl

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
    // Starts at the first count seen, so a pill that appears already holding reactions does not
    // pop.
    var prev by remember { mutableIntStateOf(pill.count) }
    // Pop the glyph only when the count has grown since the last composition.
    androidx.compose.runtime.LaunchedEffect(pill.count) {
        // A shrinking or unchanged count only resyncs prev, with no animation.
        if (pill.count <= prev) prev = pill.count
        else {
            // A spring with damping below 1 overshoots past full size, which gives the bounce.
            pop.snapTo(0.2f)
            pop.animateTo(1f, androidx.compose.animation.core.spring(dampingRatio = 0.4f, stiffness = 520f))
            // If the count changes mid-animation, the effect restarts before reaching here, so
            // prev keeps the older value and the new growth still pops.
            prev = pill.count
        }
    }
    // Falls back to the raw wire string when the reaction has no known kind.
    val labelName = pill.kind?.let { getLabel(it) } ?: pill.wire
    // When pill.mine is set, the first entry in pill.by is read as "You".
    val people = pill.by.joinToString(", ") { if (it == pill.by.firstOrNull() && pill.mine) nl("You","तपाईं","आप") else nameOf(it) }
    val count = ReactionLogic.localDigits(pill.count, lang)
    val a11y = nl("$labelName, $count: $people. Show who reacted", "$labelName, $count: $people। कसले प्रतिक्रिया दिए हेर्नुहोस्", "$labelName, $count: $people. दिखाएँ कि किसने प्रतिक्रिया दी")
    // The outer clip, background and 1.5dp padding draw a ring in the chat background colour
    // around the fully rounded pill.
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
        ReactionGlyph(wire = pill.wire, size = 16.dp,
            modifier = Modifier.graphicsLayer { scaleX = pop.value; scaleY = pop.value })
        if (pill.count > 1) {
            Text(count, color = colors.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/* --------- Name colour --------- */

fun nameColor(id: String, dark: Boolean): Color {
    // Both palettes have seven entries at matching positions, so one index picks the same slot in
    // light and dark.
    val light = longArrayOf(0xFF0E5F3D, 0xFF8A3A14, 0xFF1E5AA8, 0xFF7A2E8A, 0xFFB0102F, 0xFF6B5A00, 0xFF00707A)
    val darkP = longArrayOf(0xFF6FD1A0, 0xFFF2A36B, 0xFF7DB2F5, 0xFFD39BE0, 0xFFFF8A9A, 0xFFE3CB5A, 0xFF5FD4DE)
    val p = if (dark) darkP else light
    // Masking the sign bit keeps the index non-negative, so the same id always gets the same
    // colour. For example, a hashCode of -1 becomes 2147483647, and 2147483647 % 7 = 1.
    return Color(p[(id.hashCode() and 0x7fffffff) % p.size])
}

/* --------- Date separator --------- */

@Composable
fun DateSeparator(label: String) {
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
