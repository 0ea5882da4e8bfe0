/*
 * Draws the shared building blocks of the Nc2 screens in Nc2Palette colours: text whose line
 * height is the font size plus 6, two button rows with 4dp rounded corners that take a label, an
 * optional icon and a click callback, and a notice row whose tone string picks its foreground and
 * background colours. Callers pass only text, colours and callbacks, and none of these composables
 * keeps state.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The NC2 UI kit: heading, body text, ink and line buttons and tinted notices used by every Nc2 screen. */

@Composable
fun Nc2Heading(text: String, size: Int = 20) {
    // With the default size 20 the line height is 26sp; size 28 gives 34sp.
    Text(text, color = Nc2Palette.ink, fontSize = size.sp, fontWeight = FontWeight.SemiBold,
        lineHeight = (size + 6).sp)
}

@Composable
fun Nc2Body(text: String, color: Color = Nc2Palette.muted, size: Int = 14) {
    // The default 14sp text in the muted colour gets a 20sp line height.
    Text(text, color = color, fontSize = size.sp, lineHeight = (size + 6).sp)
}

/** The filled (ink) button for a screen's main action; dimmed and inert while not [enabled]. */
@Composable
fun Nc2InkButton(label: String, icon: ImageVector? = null, enabled: Boolean = true, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so both the fill and the touch ripple follow
    // the 4dp corners; with enabled false, the clickable ignores taps.
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(4.dp))
            .background(Nc2Palette.ink).alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its gap are added only when an icon is given, so a text-only button stays
        // centred.
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = Nc2Palette.paper)
            Spacer(Modifier.width(8.dp))
        }
        Text(label, color = Nc2Palette.paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The outlined button for secondary actions, drawn in [color]. */
@Composable
fun Nc2LineButton(
    label: String,
    icon: ImageVector? = null,
    color: Color = Nc2Palette.ink,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit,
) {
    // Height, clip, border and click are added to the caller's modifier. The default fills the
    // width, while a bare Modifier lets the button wrap its content, as the QR scanner's paste row
    // does.
    Row(
        modifier.height(44.dp).clip(RoundedCornerShape(4.dp))
            .border(1.dp, color, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(17.dp), tint = color)
            Spacer(Modifier.width(8.dp))
        }
        Text(label, color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** A tinted notice; [tone] is "amber", "red", "green" or "grey". With [action], a tappable label
 *  at its end calls [onAction]. */
@Composable
fun Nc2Notice(
    text: String,
    tone: String,
    icon: ImageVector,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Tones are matched exactly; any other string, a capitalised one included, falls to muted on
    // grey.
    val (fg, bg) = when (tone) {
        "red" -> Nc2Palette.red to Nc2Palette.redBg
        "amber" -> Nc2Palette.amber to Nc2Palette.amberBg
        "green" -> Nc2Palette.green to Nc2Palette.greyBg
        else -> Nc2Palette.muted to Nc2Palette.greyBg
    }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)).background(bg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = fg)
        Spacer(Modifier.width(10.dp))
        // Weight 1 lets the text take the remaining width, which pushes the action label to the
        // row's end.
        Text(text, color = fg, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f))
        // The action is drawn only when both the label and the callback are given; one without the
        // other adds nothing.
        if (action != null && onAction != null) {
            Spacer(Modifier.width(10.dp))
            Text(action, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = onAction).padding(4.dp))
        }
    }
}
