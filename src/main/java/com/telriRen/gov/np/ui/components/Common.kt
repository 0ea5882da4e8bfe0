/*
 * Supplies the shared Compose pieces that screens assemble: a status-bar spacer, a header, icon
 * and action buttons, an avatar, a five-tab bottom bar and a chat input bar. AppHeader and
 * BottomNav read the Router from LocalRouter. With a router, the header shows GlobalItems for a
 * session with a non-empty user id and token, and the bar navigates by tab name; without one, they
 * fall back to LangSwitch and the onTab callback. Text, colors and shapes come from Tokens, and
 * tab labels go through nl and l10n. Input text and the urgent flag are held by the caller and
 * passed back in on each recomposition; the only state kept here is each tab's remembered
 * interaction source.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens

/** Status-bar spacer — pushes content below the status icons. */
@Composable
fun StatusBar() {
    // An empty Spacer with statusBarsPadding takes only the height of the top system inset, so
    // content placed after it in a Column starts below the status icons.
    Spacer(Modifier.statusBarsPadding())
}

/**
 * Screen header: optional leading slot, optional title icon, title stack (optional
 * subtitle) and an optional trailing slot (usually an icon button).
 *
 * When a signed-in [Router] is in composition and [showGlobal] is set, the global
 * items are shown at the end; otherwise the language switch is shown if
 * [showLangSwitch] is set.
 */
@Composable
fun AppHeader(
    title: String,
    subtitle: String? = null,
    subtitleColor: Color = Tokens.text2,
    leading: @Composable (() -> Unit)? = null,
    titleIcon: @Composable (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
    showLangSwitch: Boolean = true,
    showGlobal: Boolean = true,
) {
    // Nullable; a null value means no Router is provided, which makes signedIn false and leaves
    // only the language-switch path.
    val router = LocalRouter.current
    // Both the user id and the session token must be non-empty; if either is empty the header
    // treats the user as signed out and hides the global items even when showGlobal is true.
    val signedIn = router != null &&
        router.userId.isNotEmpty() &&
        router.sessionToken.isNotEmpty()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With titleIcon set, a 12-dp gap goes before the icon (at the very start if leading is
        // null) and none between icon and title. With only leading set, the gap goes after it;
        // with neither, the title starts at the row padding.
        leading?.invoke()
        if (titleIcon != null) {
            Spacer(Modifier.width(12.dp))
            titleIcon()
        }
        if (leading != null && titleIcon == null) {
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the title column all width left after the slots, so trailing and global
        // items stay at the end and long titles ellipsize instead of pushing them off.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = Tokens.text,
                fontSize = Tokens.tTitle,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = subtitleColor,
                    fontSize = Tokens.tMono,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        trailing?.invoke()
        // GlobalItems and LangSwitch are alternatives: a signed-in header with showGlobal never
        // shows the language switch, whatever showLangSwitch says. router is non-null here because
        // signedIn only holds when it is.
        if (showGlobal && signedIn) {
            GlobalItems(router = router!!, fg = Tokens.text, transparent = false)
        } else if (showLangSwitch) {
            Spacer(Modifier.width(8.dp))
            LangSwitch()
        }
    }
    // The divider is emitted beside the Row, not inside it, so it lands below the header only when
    // the caller places AppHeader in a vertical layout such as a Column.
    HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
}

/** A plain 32-dp icon button with a themed tint. */
@Composable
fun IconBtn(
    icon: ImageVector,
    color: Color = Tokens.text2,
    onClick: () -> Unit = {},
) {
    // The 20-dp icon sits centered in a 32-dp touch target; contentDescription is null, so
    // accessibility services get no label for it.
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = color,
        )
    }
}

/** A plain 32-dp icon button that takes arbitrary content. */
@Composable
fun IconBtn(
    onClick: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Same 32-dp target as the icon variant, but the caller supplies the content along with its
    // size and tint.
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp), content = { content() })
}

/**
 * Full-width action button. `variant` selects the styling: [BtnVariant.Primary]
 * (primary fill, white glyph), [BtnVariant.Info] (info fill, white glyph) or
 * [BtnVariant.Secondary] (transparent fill, strong border, theme glyph).
 */
@Composable
fun PrimaryButton(
    title: String,
    icon: ImageVector,
    variant: BtnVariant = BtnVariant.Primary,
    onClick: () -> Unit,
) {
    // Declared without values and assigned in an exhaustive when, so adding a BtnVariant entry
    // fails to compile until it gets its own branch setting all three.
    val fill: Color
    val glyph: Color
    val stroke: Color
    when (variant) {
        BtnVariant.Primary -> { fill = Tokens.primary; glyph = Color.White; stroke = Color.Transparent }
        BtnVariant.Info -> { fill = Tokens.info; glyph = Color.White; stroke = Color.Transparent }
        BtnVariant.Secondary -> { fill = Color.Transparent; glyph = Tokens.text; stroke = Tokens.borderStrong }
    }
    // Modifier order matters: clip precedes background so the fill follows rBtn, and clickable
    // precedes padding so the whole button, including its 14-dp vertical padding, is tappable and
    // the ripple is clipped to the shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Tokens.rBtn)
            .background(fill)
            .border(0.5.dp, stroke, Tokens.rBtn)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = glyph)
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            color = glyph,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A gradient-filled avatar circle with semibold initials. */
@Composable
fun AvatarCircle(
    initials: String,
    size: Dp = 38.dp,
    colors: List<Color> = listOf(Color(0xFFC26A6A), Color(0xFF7A1F1F)),
) {
    // Brush.linearGradient with only colors runs diagonally from top-left to bottom-right across
    // the circle.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(colors),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is 36% of the diameter taken as sp, so the default 38 dp gives 13.68 sp.
        // Because sp follows the user font scale while the circle size does not, the initials grow
        // relative to the circle at larger scales.
        Text(
            text = initials,
            color = Color.White,
            fontSize = (size.value * 0.36).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The five-tab bottom bar: Home, Chats, Jhalak, Mail and Feed.
 *
 * Navigates through the [Router] in composition; without one, taps are passed to
 * [onTab].
 */
@Composable
fun BottomNav(
    active: String, // "Home" | "Chats" | "Jhalak" | "Mail" | "Feed"
    onTab: (String) -> Unit = {},
) {
    val router = LocalRouter.current
    // With a router, "Home" opens Screen.Hub, "Chats" opens Screen.Home, "Feed" opens
    // Screen.Status, and "Mail" calls openMail instead of go. Any other name does nothing, and
    // onTab is not called; onTab only receives taps when no router is present.
    val handleTab: (String) -> Unit = { tab ->
        if (router != null) {
            when (tab) {
                "Home" -> router.go(Screen.Hub)
                "Chats" -> router.go(Screen.Home)
                "Jhalak" -> router.go(Screen.Jhalak)
                "Mail" -> router.openMail()
                "Feed" -> router.go(Screen.Status)
            }
        } else {
            onTab(tab)
        }
    }

    HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
    // navigationBarsPadding keeps the tabs above the system navigation bar, and the extra 28 dp of
    // bottom padding is added on top of that inset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Tokens.bgScreen)
            .navigationBarsPadding()
            .padding(bottom = 28.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Fixed at 64 dp; each tab takes an equal share of the width through weight(1f) in tab.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // selected compares active against the English key, so callers must pass exactly one
            // of the five strings listed beside active; any other value highlights no tab.
            tab(label = nl("Home", "होम", "होम"), icon = Icons.Outlined.Home, selectedIcon = Icons.Filled.Home, selected = active == "Home") { handleTab("Home") }
            tab(label = nl("Chats", "च्याट", "चैट"), icon = Icons.AutoMirrored.Outlined.Chat, selectedIcon = Icons.AutoMirrored.Filled.Chat, selected = active == "Chats") { handleTab("Chats") }
            // Jhalak passes a fixed color, so its icon keeps that tint whether selected or not;
            // only its icon shape and label change with selection.
            tab(label = nl("Jhalak", "झलक", "झलक"), icon = Icons.Outlined.PlayCircle, selectedIcon = Icons.Filled.PlayCircle, selected = active == "Jhalak", color = Color(0xFFE11D48)) { handleTab("Jhalak") }
            tab(label = nl("Mail", "मेल", "मेल"), icon = Icons.Outlined.Mail, selectedIcon = Icons.Filled.Mail, selected = active == "Mail") { handleTab("Mail") }
            tab(label = nl("Feed", "फिड", "फ़ीड"), icon = Icons.Outlined.Newspaper, selectedIcon = Icons.Filled.Newspaper, selected = active == "Feed") { handleTab("Feed") }
        }
    }
}

/**
 * One tab cell: an icon over a one-line label, swapping to selectedIcon and primary text when
 * selected. It is a RowScope extension so it can use weight, and taps run onClick with no ripple.
 */
@Composable
private fun RowScope.tab(
    label: String,
    icon: ImageVector,
    selectedIcon: ImageVector,
    selected: Boolean,
    color: Color? = null,
    onClick: () -> Unit,
) {
    // An explicit color wins over selection; otherwise selected tabs use primary and others use
    // text2. The label color always follows selection.
    val tint = color ?: if (selected) Tokens.primary else Tokens.text2
    val activeText = if (selected) Tokens.primary else Tokens.text2
    // Remembered so the same interaction source survives recomposition; passing it with indication
    // = null turns off the press ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            imageVector = if (selected) selectedIcon else icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
        Spacer(Modifier.height(3.dp))
        // nl builds the label at the call site, and it is localized here through l10n.
        Text(
            text = label.l10n(),
            color = activeText,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/**
 * Shared chat input bar: an "add" button, an urgent toggle, a single-line text field
 * and a send button, all on the standard background with a hairline top divider.
 */
@Composable
fun InputBar(
    placeholder: String,
    value: String = "",
    onValueChange: (String) -> Unit = {},
    onSend: () -> Unit = {},
    icon: ImageVector = Icons.AutoMirrored.Filled.Send,
    onAttach: () -> Unit = {},
    onAdd: () -> Unit = onAttach,
    urgent: Boolean = false,
    onUrgentClick: () -> Unit = {},
    onClear: (() -> Unit)? = null,
) {
    // Same sibling-divider layout as AppHeader: the caller's vertical container puts it above the
    // bar.
    HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
    // imePadding and navigationBarsPadding come before height, so the insets are added outside the
    // 56-dp bar and it rides above the keyboard or navigation bar. The 12/10-dp padding and 8-dp
    // spacing then apply inside.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Tokens.bgScreen)
            .imePadding()
            .navigationBarsPadding()
            .height(56.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Add button — 38-dp circle.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Tokens.info.copy(alpha = 0.12f))
                .clickable { onAdd() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Tokens.info,
            )
        }
        // Urgent toggle — a 32-dp danger-tinted circle that turns solid when armed.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (urgent) Tokens.danger else Tokens.danger.copy(alpha = 0.10f))
                .clickable { onUrgentClick() },
            contentAlignment = Alignment.Center,
        ) {
            // The description is localized through l10n and changes with urgent, so screen readers
            // report whether the toggle is armed.
            Icon(
                imageVector = Icons.Filled.WarningAmber,
                contentDescription = (
                    if (urgent) "Urgent armed — next message bypasses DND"
                    else "Mark next message urgent"
                ).l10n(),
                modifier = Modifier.size(16.dp),
                tint = if (urgent) Color.White else Tokens.danger,
            )
        }
        // Text field capsule.
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(Tokens.rPill)
                .background(Tokens.bgTile)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            val textStyle = TextStyle(color = Tokens.text, fontSize = Tokens.tBody)
            // The field is controlled: it shows value and reports edits through onValueChange, so
            // it only changes if the caller feeds the new text back. The keyboard Send action
            // calls onSend whatever the content, while the send button below is gated on non-blank
            // text.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = textStyle,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                singleLine = true,
                cursorBrush = SolidColor(Tokens.text),
            )
            // Box draws later children on top, so the placeholder overlays the field only while
            // value is exactly empty. A single space hides it even though the send button stays
            // disabled.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    color = Tokens.text3,
                    fontSize = Tokens.tBody,
                )
            }
        }
        // Quick wave button — only shown when input is empty.
        if (onClear != null && value.isEmpty()) {
            // Appears only when onClear is given and value is empty, and disappears as soon as any
            // character is typed; a tap just calls onClear.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFFD54F).copy(alpha = 0.25f))
                    .clickable { onClear() },
                contentAlignment = Alignment.Center,
            ) {
                Text("👋", fontSize = 16.sp)
            }
        }
        // Send button — 36 dp, info-tinted when there is text, muted otherwise.
        val ready = value.isNotBlank()
        // ready uses isNotBlank, so whitespace-only text such as "  " leaves the button muted and
        // its click disabled; enabled = false also drops the ripple.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (ready) Tokens.info else Tokens.bgTile)
                .clickable(enabled = ready) { onSend() },
            contentAlignment = Alignment.Center,
        ) {
            // The icon defaults to Send but callers may pass another; its tint follows ready just
            // like the background.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (ready) Color.White else Tokens.text3,
            )
        }
    }
}
