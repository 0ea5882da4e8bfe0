package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** NepGo's design kit: titles, body text, buttons, cards, pills and notes, in the Ng tokens. */

@Composable
fun SerifTitle(
    text: String, size: TextUnit = TextUnit.Unspecified, color: Color = Ng.ink, modifier: Modifier = Modifier,
    fontSize: TextUnit = TextUnit.Unspecified,
) {
    val s = if (fontSize != TextUnit.Unspecified) fontSize else if (size != TextUnit.Unspecified) size else 22.sp
    Text(text, modifier, color = color, fontSize = s, fontFamily = Ng.serif, fontWeight = FontWeight.Bold, lineHeight = s * 1.2f)
}

/** A small upper-case label above a title. */
@Composable
fun Eyebrow(text: String, color: Color = Ng.muted, alpha: Float = 1f) {
    Text(text.uppercase(), color = color.copy(alpha = color.alpha * alpha), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

@Composable
fun Body(
    text: String, modifier: Modifier = Modifier, size: TextUnit = TextUnit.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified, color: Color = Ng.muted,
) {
    val s = if (fontSize != TextUnit.Unspecified) fontSize else if (size != TextUnit.Unspecified) size else 14.sp
    Text(text, modifier, color = color, fontSize = s, lineHeight = s * 1.4f)
}

@Composable
private fun ButtonContent(label: String, busy: Boolean, icon: ImageVector?, trailing: ImageVector?, fg: Color) {
    if (busy) {
        CircularProgressIndicator(Modifier.size(16.dp), color = fg, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    } else if (icon != null) {
        Icon(icon, null, Modifier.size(18.dp), tint = fg)
        Spacer(Modifier.width(8.dp))
    }
    Text(label, fontWeight = FontWeight.SemiBold)
    if (trailing != null && !busy) {
        Spacer(Modifier.width(8.dp))
        Icon(trailing, null, Modifier.size(18.dp), tint = fg)
    }
}

/** The filled call-to-action; shows a spinner and ignores taps while [busy]. */
@Composable
fun InkButton(
    label: String? = null, modifier: Modifier? = Modifier, enabled: Boolean = true, busy: Boolean = false,
    color: Color? = null, icon: ImageVector? = null, text: String? = null, loading: Boolean = false,
    accent: Color? = null, bg: Color? = null, leadingIcon: ImageVector? = null, onClick: () -> Unit,
) {
    val working = busy || loading
    val fill = color ?: accent ?: bg ?: Ng.ink
    Button(
        onClick = { if (!working) onClick() }, modifier = (modifier ?: Modifier).fillMaxWidth(),
        enabled = enabled, shape = Ng.shape,
        colors = ButtonDefaults.buttonColors(containerColor = fill, contentColor = Color.White),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
    ) { ButtonContent(label ?: text.orEmpty(), working, icon ?: leadingIcon, null, Color.White) }
}

/** The outlined secondary button. */
@Composable
fun GhostButton(
    label: String? = null, modifier: Modifier = Modifier, enabled: Boolean = true, busy: Boolean = false,
    icon: ImageVector? = null, color: Color? = null, small: Boolean = false, text: String? = null,
    loading: Boolean = false, tone: Color? = null, tint: Color? = null, trailing: ImageVector? = null,
    compact: Boolean = false, disabled: Boolean = false, fullWidth: Boolean = false, onClick: () -> Unit,
) {
    val working = busy || loading
    val fg = color ?: tone ?: tint ?: Ng.ink
    val tight = small || compact
    OutlinedButton(
        onClick = { if (!working) onClick() },
        modifier = if (fullWidth) modifier.fillMaxWidth() else modifier,
        enabled = enabled && !disabled, shape = Ng.shape,
        border = BorderStroke(1.dp, Ng.lineStrong),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = fg),
        contentPadding = if (tight) PaddingValues(horizontal = 12.dp, vertical = 6.dp) else PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) { ButtonContent(label ?: text.orEmpty(), working, icon, trailing, fg) }
}

/** A bordered surface; tappable when [onClick] is given. */
@Composable
fun NgCard(
    modifier: Modifier = Modifier, padding: Dp = 16.dp, bg: Color? = null, fg: Color? = null,
    border: Color? = null, onClick: (() -> Unit)? = null, pad: Dp? = null, color: Color? = null,
    fill: Color? = null, stroke: Color? = null, content: @Composable ColumnScope.() -> Unit,
) {
    val surface = bg ?: color ?: fill ?: Ng.card
    val edge = border ?: stroke ?: Ng.line
    Column(
        modifier.fillMaxWidth().clip(Ng.shape).background(surface).border(1.dp, edge, Ng.shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(pad ?: padding),
        content = content,
    )
}

/** A small rounded label with an optional icon. */
@Composable
fun Pill(
    text: String, color: Color = Ng.muted, bg: Color = Ng.line, icon: ImageVector? = null,
    tone: Color? = null, tint: Color? = null,
) {
    val fg = tone ?: color
    Row(
        Modifier.clip(Ng.shapeSm).background(tint ?: bg).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) { Icon(icon, null, Modifier.size(13.dp), tint = fg); Spacer(Modifier.width(4.dp)) }
        Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** An error line with an optional retry; draws nothing without text. */
@Composable
fun ErrorNote(text: String?, onRetry: (() -> Unit)? = null) {
    if (text.isNullOrBlank()) return
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(Ng.shapeSm).background(Ng.redTint).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(NgIcons.alert, null, Modifier.size(18.dp), tint = Ng.red)
        Spacer(Modifier.width(8.dp))
        Text(text, Modifier.weight(1f), color = Ng.red, fontSize = 13.sp)
        if (onRetry != null) TextButton(onClick = onRetry) { Text("Retry", color = Ng.red) }
    }
}

/** A tinted note with an icon. */
@Composable
fun InfoNote(text: String, icon: ImageVector = NgIcons.info, tint: Color = Ng.green, bg: Color = Ng.greenTint) {
    Row(Modifier.fillMaxWidth().clip(Ng.shapeSm).background(bg).padding(12.dp)) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Ng.ink, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/** A label and its value on one line. */
@Composable
fun KeyValue(key: String, value: String, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(key, color = Ng.muted, fontSize = 14.sp)
        Text(value, color = Ng.ink, fontSize = if (strong) 16.sp else 14.sp,
            fontWeight = if (strong) FontWeight.Bold else FontWeight.Medium)
    }
}

/** A document state chip. */
@Composable
internal fun KycChip(state: KycState) {
    val (fg, bg) = when (state) {
        KycState.Approved, KycState.Added -> Ng.green to Ng.greenTint
        KycState.Pending -> Ng.amber to Ng.amberTint
        KycState.Rejected, KycState.Expired -> Ng.red to Ng.redTint
        KycState.Missing -> Ng.muted to Ng.line
    }
    Pill(state.label, fg, bg, state.icon)
}

/** A section title with an optional action link. */
@Composable
fun SectionHeader(title: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Ng.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (action != null && onAction != null) TextButton(onClick = onAction) { Text(action, color = Ng.green) }
    }
}

/** A centred spinner with a line of text. */
@Composable
fun LoadingBlock(text: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = Ng.green)
        Spacer(Modifier.size(12.dp))
        Text(text, color = Ng.muted, fontSize = 13.sp)
    }
}

/** Tap handling without the ripple. */
@Composable
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
