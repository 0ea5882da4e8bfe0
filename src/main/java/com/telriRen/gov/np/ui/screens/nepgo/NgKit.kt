/*
 * Compose building blocks for the NepGo screens, all drawn with the Ng colours, shapes and serif
 * font. Many of them take several alias parameters for one setting (label or text, busy or
 * loading, color or accent or bg). Each resolves these by taking the first non-null one in a fixed
 * order, so callers written in different styles share one implementation. Both button styles draw
 * their insides through ButtonContent, which swaps the leading icon for a spinner while work runs.
 * Two of the pieces, OfferCard and LightStatusBarIcons, do more than draw: one starts a pick
 * through pickTrip with its own progress state, and the other changes the window's status bar for
 * as long as it is shown.
 */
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.ui.draw.scale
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
import kotlinx.coroutines.launch

/** NepGo's design kit: titles, body text, buttons, cards, pills and notes, in the Ng tokens. */

@Composable
fun SerifTitle(
    text: String, size: TextUnit = TextUnit.Unspecified, color: Color = Ng.ink, modifier: Modifier = Modifier,
    fontSize: TextUnit = TextUnit.Unspecified,
) {
    // fontSize wins over size, and 22.sp applies only when both are Unspecified. For example, size
    // = 20.sp with fontSize left unset gives 20.sp text with a 24.sp line height.
    val s = if (fontSize != TextUnit.Unspecified) fontSize else if (size != TextUnit.Unspecified) size else 22.sp
    Text(text, modifier, color = color, fontSize = s, fontFamily = Ng.serif, fontWeight = FontWeight.Bold, lineHeight = s * 1.2f)
}

/** A small upper-case label above a title. */
@Composable
fun Eyebrow(text: String, color: Color = Ng.muted, alpha: Float = 1f) {
    // alpha multiplies the colour's own alpha rather than replacing it, so a colour already at 0.5
    // drawn with alpha = 0.5 ends up at 0.25.
    Text(text.uppercase(), color = color.copy(alpha = color.alpha * alpha), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/**
 * Body copy, muted by default, with the same size rule as SerifTitle: fontSize, then size, then
 * 14.sp.
 */
@Composable
fun Body(
    text: String, modifier: Modifier = Modifier, size: TextUnit = TextUnit.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified, color: Color = Ng.muted,
) {
    val s = if (fontSize != TextUnit.Unspecified) fontSize else if (size != TextUnit.Unspecified) size else 14.sp
    // Line height follows the chosen size, so 14.sp text gets a 19.6.sp line.
    Text(text, modifier, color = color, fontSize = s, lineHeight = s * 1.4f)
}

/**
 * The shared inside of InkButton and GhostButton. Busy takes precedence over the leading icon, and
 * the label is always drawn.
 */
@Composable
private fun ButtonContent(label: String, busy: Boolean, icon: ImageVector?, trailing: ImageVector?, fg: Color) {
    // While busy, a 16 dp spinner in the foreground colour stands where the leading icon would be.
    if (busy) {
        CircularProgressIndicator(Modifier.size(16.dp), color = fg, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    } else if (icon != null) {
        Icon(icon, null, Modifier.size(18.dp), tint = fg)
        Spacer(Modifier.width(8.dp))
    }
    Text(label, fontWeight = FontWeight.SemiBold)
    // The trailing icon is hidden while busy, so only the spinner and the label show.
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
    // busy and loading are aliases, and either one turns on the spinner and the tap lock.
    val working = busy || loading
    // The first non-null of color, accent and bg is the fill, else Ng.ink. The content is always
    // white whatever the fill.
    val fill = color ?: accent ?: bg ?: Ng.ink
    // Taps are dropped in the wrapper while working, but the Button itself stays enabled and keeps
    // its full colours beside the spinner. Only enabled = false greys it out. A null modifier
    // becomes Modifier, and fillMaxWidth is always added. label beats text, and both null gives an
    // empty label.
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
    // Same aliasing as InkButton. The foreground is the first of color, tone and tint, and the
    // border stays Ng.lineStrong whichever is chosen.
    val working = busy || loading
    val fg = color ?: tone ?: tint ?: Ng.ink
    // small and compact both select the tight 12×6 dp padding instead of 16×12 dp.
    val tight = small || compact
    // The button is enabled only when enabled is true and disabled is false. fullWidth is the only
    // way it stretches, unlike InkButton, which always fills the width.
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
    // bg, color and fill are aliases for the surface, checked in that order. border and stroke are
    // aliases for the edge. Further down, pad overrides padding when given.
    val surface = bg ?: color ?: fill ?: Ng.card
    val edge = border ?: stroke ?: Ng.line
    // clip comes before background and border so both follow Ng.shape. clickable is applied before
    // the inner padding, so the whole card, padding included, takes the tap.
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
    // tone overrides color for both icon and text. Here tint replaces the background bg, not the
    // foreground.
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
    // Null, empty and whitespace-only text all draw nothing, so callers can pass an error state
    // straight in.
    if (text.isNullOrBlank()) return
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(Ng.shapeSm).background(Ng.redTint).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(NgIcons.alert, null, Modifier.size(18.dp), tint = Ng.red)
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the message take the leftover width, keeping Retry pinned to the end and
        // wrapping long messages.
        Text(text, Modifier.weight(1f), color = Ng.red, fontSize = 13.sp)
        if (onRetry != null) TextButton(onClick = onRetry) { Text("Retry", color = Ng.red) }
    }
}

/** A tinted note with an icon. */
@Composable
fun InfoNote(text: String, icon: ImageVector = NgIcons.info, tint: Color = Ng.green, bg: Color = Ng.greenTint) {
    // tint colours only the icon; the text is always Ng.ink.
    Row(Modifier.fillMaxWidth().clip(Ng.shapeSm).background(bg).padding(12.dp)) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Ng.ink, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/** A label and its value on one line. */
@Composable
fun KeyValue(key: String, value: String, strong: Boolean = false) {
    // SpaceBetween pushes the value to the right edge and the key to the left.
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(key, color = Ng.muted, fontSize = 14.sp)
        Text(value, color = Ng.ink, fontSize = if (strong) 16.sp else 14.sp,
            fontWeight = if (strong) FontWeight.Bold else FontWeight.Medium)
    }
}

/** A document state chip. */
@Composable
internal fun KycChip(state: KycState) {
    // The when has no else, so it must list every KycState, and a new state needs a branch here.
    // Added shares Approved's green.
    val (fg, bg) = when (state) {
        KycState.Approved, KycState.Added -> Ng.green to Ng.greenTint
        KycState.Pending -> Ng.amber to Ng.amberTint
        KycState.Rejected, KycState.Expired -> Ng.red to Ng.redTint
        KycState.Missing -> Ng.muted to Ng.line
    }
    // The label and icon come from the state itself; only the colours are chosen here.
    Pill(state.label, fg, bg, state.icon)
}

/** A section title with an optional action link. */
@Composable
fun SectionHeader(title: String, action: String? = null, onAction: (() -> Unit)? = null) {
    // The action link shows only when both its text and its callback are given.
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

/** Pickup and drop labels joined by a route rail; the drop line is left out when there is none. */
@Composable
fun RouteLines(pickup: String?, drop: String?) {
    // A null pickup shows the placeholder "Pickup"; a null drop leaves out both the rail and the
    // drop row.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(NgIcons.dot, null, Modifier.size(12.dp), tint = Ng.green)
            Spacer(Modifier.width(10.dp))
            Text(pickup ?: "Pickup", color = Ng.ink, fontSize = 14.sp)
        }
        if (drop != null) {
            // The 5 dp start padding plus half the 2 dp rail puts the rail at 6 dp, the centre of
            // the 12 dp dot above.
            Box(Modifier.padding(start = 5.dp).width(2.dp).size(2.dp, 14.dp).background(Ng.lineStrong))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(NgIcons.square, null, Modifier.size(12.dp), tint = Ng.ink)
                Spacer(Modifier.width(10.dp))
                Text(drop, color = Ng.ink, fontSize = 14.sp)
            }
        }
    }
}

/** A round profile photo, or the name's initials while there is none. */
@Composable
fun Avatar(photoId: String?, name: String?, size: Dp = 40.dp) {
    // The photo is drawn over the initials in the same box, so the initials show underneath
    // whenever there is no URL or the image hasn't drawn yet.
    val url = com.telriRen.gov.np.core.NepGoApi.avatarUrl(photoId)
    Box(Modifier.size(size).clip(androidx.compose.foundation.shape.CircleShape).background(Ng.greenTint), contentAlignment = Alignment.Center) {
        // Splits the trimmed name on runs of whitespace and takes the first letter of the first
        // two words. For example, "  ram  bahadur thapa" gives "RB", and a null or blank name
        // gives "", which shows as "?".
        val initials = name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }
        // Initials scale with the circle: a 40 dp avatar gets 14.4.sp text.
        Text(initials.ifEmpty { "?" }, color = Ng.green, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.36f).sp)
        if (url != null) coil.compose.AsyncImage(model = url, contentDescription = null,
            contentScale = androidx.compose.ui.layout.ContentScale.Crop, modifier = Modifier.matchParentSize())
    }
}

/** "★ 4.8 · 120 trips"; "New" before the first rating. */
@Composable
fun RatingInline(rating: Double?, trips: Int? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(NgIcons.star, null, Modifier.size(14.dp), tint = Ng.amber)
        Spacer(Modifier.width(4.dp))
        // Formatting in Locale.US keeps a decimal point on every device locale, so 4.83 shows as
        // "4.8". A null rating shows "New".
        val r = rating?.let { String.format(java.util.Locale.US, "%.1f", it) } ?: "New"
        // A null trips count leaves the trip part off, while 0 still shows "0 trips".
        Text(r + (trips?.let { "  ·  $it trips" } ?: ""), color = Ng.muted, fontSize = 13.sp)
    }
}

/** Five tappable stars. */
@Composable
fun StarPicker(stars: Int, size: Dp = 36.dp, onPick: (Int) -> Unit) {
    // Stars 1 to n are filled when stars = n, and 0 leaves all five outlined. Each icon is sized
    // before its padding, so the whole 36 dp square is the tap target and the star is drawn 4 dp
    // inside it.
    Row {
        (1..5).forEach { n ->
            Icon(if (n <= stars) NgIcons.star else NgIcons.starLine, "$n stars",
                Modifier.size(size).clickableNoRipple { onPick(n) }.padding(4.dp),
                tint = if (n <= stars) Ng.amber else Ng.faint)
        }
    }
}

/** A labelled text field; input past [maxLength] is cut off. */
@Composable
fun NgField(
    value: String, onChange: ((String) -> Unit)? = null, label: String? = null, placeholder: String? = null,
    modifier: Modifier = Modifier, supporting: String? = null,
    keyboardType: androidx.compose.ui.text.input.KeyboardType = androidx.compose.ui.text.input.KeyboardType.Text,
    maxLength: Int = Int.MAX_VALUE, singleLine: Boolean = true, capitalizeWords: Boolean = false,
    onValue: ((String) -> Unit)? = null, onValueChange: ((String) -> Unit)? = null, hint: String? = null,
) {
    // Takes the first non-null of the three callbacks. With none, edits are dropped and the field
    // keeps showing value, since it only ever displays what it is given.
    val set = onChange ?: onValue ?: onValueChange ?: {}
    // take(maxLength) also trims pastes, so pasting 14 characters into a 10-character field keeps
    // the first 10. With capitalizeWords off, the keyboard capitalises sentences, not nothing.
    androidx.compose.material3.OutlinedTextField(
        value = value, onValueChange = { set(it.take(maxLength)) }, modifier = modifier.fillMaxWidth(),
        label = label?.let { { Text(it) } }, placeholder = (placeholder ?: hint)?.let { { Text(it) } },
        supportingText = supporting?.let { { Text(it) } }, singleLine = singleLine, shape = Ng.shapeSm,
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
            keyboardType = keyboardType,
            capitalization = if (capitalizeWords) androidx.compose.ui.text.input.KeyboardCapitalization.Words
                else androidx.compose.ui.text.input.KeyboardCapitalization.Sentences,
        ),
    )
}

/** One driver's offer on an open request: who, how far, and the button to choose them. */
@Composable
fun OfferCard(
    offer: com.telriRen.gov.np.core.NepGoApi.Person, etaMin: Int?, now: Long, busy: String?,
    scope: kotlinx.coroutines.CoroutineScope, err: String?, trips: RiderTrips, t: com.telriRen.gov.np.core.NepGoApi.TripView,
) {
    // The pick's own progress and error; the panel's busy key still locks the button.
    val picking = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // The message for a failed pick, shown under this card's button.
    val pickErr = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(offer.avatar_photo_id, offer.name, size = 46.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(offer.name ?: "Driver", color = Ng.ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            RatingInline(offer.rating, offer.trips)
            // Colour, make and model are joined with spaces, skipping nulls. If all three are
            // null, the capitalised class stands in. For example, make "Toyota" and model "Aqua"
            // give "Toyota Aqua  ·  " followed by the plate.
            offer.vehicle?.let { v ->
                Text(listOfNotNull(v.colour, v.make, v.model).joinToString(" ").ifBlank { cap(v.cls) } + "  ·  " + v.plate,
                    color = Ng.muted, fontSize = 12.5.sp)
            }
        }
        // The ETA pill appears only when an estimate is known.
        etaMin?.let { Pill("$it min", Ng.green, Ng.greenTint, NgIcons.clock) }
    }
    Spacer(Modifier.size(10.dp))
    // Enabled only while the panel has no busy key and this card has no pick running. The spinner
    // shows only when this card's running pick is this offer's user.
    InkButton("Choose ${firstName(offer.name)}", enabled = busy == null && picking.value == null,
        busy = picking.value == offer.user_id, color = Ng.green) {
        // Both states are set before the coroutine starts, so the next frame already shows the
        // button locked. This card never clears picking itself; both states are handed to
        // pickTrip.
        picking.value = offer.user_id; pickErr.value = null
        scope.launch { pickTrip(trips, t, offer, pickErr, picking) }
    }
    ErrorNote(pickErr.value)
}

/** The dark header's upper-case line, led by an online dot (green when online). */
@Composable
fun EyeBrow(text: String, online: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Online draws a fixed green dot; offline draws white at 35% alpha.
        Box(Modifier.size(8.dp).clip(androidx.compose.foundation.shape.CircleShape)
            .background(if (online) Color(0xFF3FB67A) else Color.White.copy(alpha = 0.35f)))
        Spacer(Modifier.width(8.dp))
        Text(text.uppercase(), color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}

/** A round icon button on the dark header, with a count badge when [badge] is above zero. */
@Composable
fun AdminIconButton(icon: ImageVector, desc: String, onClick: () -> Unit, badge: Int = 0, modifier: Modifier = Modifier) {
    // The caller's modifier sets the button's size; the circle fills it through matchParentSize,
    // and the badge sits over its top-right corner.
    Box(modifier) {
        Box(
            Modifier.matchParentSize().clip(androidx.compose.foundation.shape.CircleShape)
                .background(Color.White.copy(alpha = 0.12f)).clickable(onClickLabel = desc, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, desc, Modifier.size(18.dp), tint = Color.White) }
        // The badge appears only for counts above zero, and anything from 10 up reads "9+" to fit
        // the 16 dp circle.
        if (badge > 0) Box(
            Modifier.align(Alignment.TopEnd).size(16.dp).clip(androidx.compose.foundation.shape.CircleShape).background(Ng.amber),
            contentAlignment = Alignment.Center,
        ) { Text(if (badge > 9) "9+" else "$badge", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
    }
}

/** A round icon button. */
@Composable
fun RoundIcon(
    icon: ImageVector, label: String? = null, bg: Color = Ng.card, tint: Color = Ng.ink, size: Dp = 40.dp,
    contentDescription: String? = null, background: Color? = null, onClick: () -> Unit,
) {
    // contentDescription wins over label for accessibility, and background wins over bg. The icon
    // is half the button: 40 dp gives 20 dp.
    Box(
        Modifier.size(size).clip(androidx.compose.foundation.shape.CircleShape).background(background ?: bg)
            .border(1.dp, Ng.line, androidx.compose.foundation.shape.CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription ?: label, Modifier.size(size * 0.5f), tint = tint) }
}

/** A row of equal choices; the selected one is filled. [items] are key to label pairs. */
@Composable
fun Segmented(
    items: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit, icons: Map<String, ImageVector>? = null,
) {
    // Every item gets weight 1f, so all segments share the width equally whatever their label
    // length. A selected key not found in items leaves none filled.
    Row(Modifier.fillMaxWidth().clip(Ng.shapeSm).border(1.dp, Ng.lineStrong, Ng.shapeSm)) {
        items.forEachIndexed { i, (key, label) ->
            val on = key == selected
            Row(
                Modifier.weight(1f).background(if (on) Ng.ink else Color.Transparent).clickable { onSelect(key) }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                // An icon shows only for keys present in icons; the rest draw their label alone.
                icons?.get(key)?.let { Icon(it, null, Modifier.size(16.dp), tint = if (on) Ng.paper else Ng.ink); Spacer(Modifier.width(6.dp)) }
                Text(label, color = if (on) Ng.paper else Ng.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** The role gate's illustration: a road with the car and wheel marks. */
@Composable
fun HeroIllo(modifier: Modifier = Modifier) {
    // Three fixed tiles of 54 dp with 14 dp between them, left-aligned in the full width.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        listOf(NgIcons.car, NgIcons.route, NgIcons.wheel).forEach {
            Box(Modifier.size(54.dp).clip(Ng.shape).background(Ng.greenTint), contentAlignment = Alignment.Center) {
                Icon(it, null, Modifier.size(28.dp), tint = Ng.green)
            }
        }
    }
}

/** Shrinks to [scale] while [src] is pressed. */
@Composable
fun Modifier.pressScale(src: MutableInteractionSource, scale: Float): Modifier {
    // The same interaction source must also be given to the clickable or button that handles the
    // press, or pressed never becomes true. The scale animates to the given value and back to 1 on
    // release.
    val pressed by src.collectIsPressedAsState()
    val s by animateFloatAsState(if (pressed) scale else 1f, label = "press")
    return this.scale(s)
}

/** Light status-bar icons while shown (over a dark header); the previous look comes back on leaving. */
@Composable
fun LightStatusBarIcons() {
    val view = androidx.compose.ui.platform.LocalView.current
    DisposableEffect(view) {
        // When the view's context is not itself an Activity, nothing is changed and the dispose
        // does nothing.
        val window = (view.context as? android.app.Activity)?.window ?: return@DisposableEffect LightStatusBarIconsNoOpDispose()
        val c = androidx.core.view.WindowCompat.getInsetsController(window, view)
        // The current appearance is read before it changes and handed to the dispose result, which
        // is what lets leaving bring it back.
        val prev = c.isAppearanceLightStatusBars
        // false asks for light icons, which suit the dark header behind them.
        c.isAppearanceLightStatusBars = false
        LightStatusBarIconsRestoreAppearance(c, prev)
    }
}

/** A titled switch row; tapping the row flips it too. */
@Composable
fun ToggleRow(
    title: String, sub: String, checked: Boolean, enabled: Boolean = true,
    onChange: ((Boolean) -> Unit)? = null, onToggle: ((Boolean) -> Unit)? = null,
) {
    // The first non-null callback wins. A row tap sends the opposite of checked, the Switch sends
    // its own new value, and while disabled both ignore taps.
    val set = onChange ?: onToggle ?: {}
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled) { set(!checked) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Ng.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = Ng.muted, fontSize = 12.sp)
        }
        androidx.compose.material3.Switch(checked = checked, onCheckedChange = set, enabled = enabled)
    }
}
