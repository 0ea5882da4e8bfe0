/*
 * Draws the app's top bar: a title row with optional back button, emblem, caller actions and an
 * overflow menu, followed either by GlobalItems when LocalRouter supplies a router or by just the
 * language switch. GlobalItems switches on sign-in state, polls bell counts every 30 s, and sums
 * chat, mail and follow-request counts into one badge. Boolean flags held locally in GlobalItems
 * open each overlay: the account menu, notification sheet, sign-out dialog and app launcher.
 * FullScreenRoute sets LocalGlobalTopBarHidden, so GlobalTopBar, GlobalItems and AutoHideTopBar
 * emit nothing. AutoHideTopBar fades a transparent GlobalTopBar out after 6 s and brings it back
 * on a tap.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SettingsBrightness
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.PeopleTab
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.AppLanguage
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.NepaliCalendar
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.ui.MailUnreadEffect
import com.telriRen.gov.np.ui.theme.ThemeMode
import com.telriRen.gov.np.ui.theme.Tokens
import kotlinx.coroutines.delay

/**
 * An overflow-menu entry whose label is a composable slot, so an entry can draw any content.
 * GlobalTopBar puts it in a DropdownMenuItem's text slot and closes the menu before calling
 * onClick.
 */
data class TopAction(val icon: ImageVector, val label: @Composable () -> Unit, val onClick: () -> Unit) {
    /** A plain-text label, drawn with [Text]. */
    constructor(icon: ImageVector, label: String, onClick: () -> Unit) : this(icon, { Text(label) }, onClick)
}

/** Router reachable from nav-bar pages. null = no router in scope, so the
 *  global items are hidden. */
val LocalRouter = staticCompositionLocalOf<Router?> { null }

/** Full-screen routes suppress the global bar. */
val LocalGlobalTopBarHidden = compositionLocalOf { false }

/**
 * Everything inside content sees LocalGlobalTopBarHidden as true, so every bar composable in this
 * file returns before drawing or remembering anything.
 */
@Composable
fun FullScreenRoute(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalGlobalTopBarHidden provides true, content = content)
}

// Token-coloured bar pinned to the top; the transparent variant overlays the content.
// - statusBar = true  → pads below the status bar.
// - statusBar = false → no status-bar inset.
@Composable
fun GlobalTopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    showEmblem: Boolean = false,
    transparent: Boolean = false,
    overflow: List<TopAction> = emptyList(),
    statusBar: Boolean = true,
    actions: @Composable RowScope.(Color) -> Unit = {},
) {
    // Returning here, before any remember, means a hidden bar takes no space at all.
    if (LocalGlobalTopBarHidden.current) return
    val router = LocalRouter.current
    // Animates the background whenever transparent flips, instead of switching it at once.
    val bg by animateColorAsState(if (transparent) Color.Transparent else Tokens.bgScreen, label = "topbar")
    // This tint is also handed to the caller's actions and to GlobalItems, so every icon in the
    // row matches the title colour.
    val fg = if (transparent) Color.White else Tokens.text
    var more by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(bg)) {
        // The 56 dp height is applied after the status-bar padding, so with statusBar = true the
        // bar's total height is the inset plus 56 dp.
        Row(
            Modifier
                .fillMaxWidth()
                .let { if (statusBar) it.statusBarsPadding() else it }
                .height(56.dp)
                .padding(start = if (onBack != null) 4.dp else 16.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) BarButton(Icons.AutoMirrored.Filled.ArrowBack, nl("Back", "पछाडि", "वापस"), fg, onBack)
            if (showEmblem) {
                DigiNPLEmblem(28.dp)
                Spacer(Modifier.width(8.dp))
            }
            // weight(1f) gives the title column only the width left after the fixed-size trailing
            // items, so long titles are cut to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(title, color = fg, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // On the transparent bar the subtitle is a partly see-through white rather than
                // the theme's secondary text colour.
                if (subtitle != null) Text(subtitle, color = if (transparent) Color(0xCCFFFFFF) else Tokens.text2,
                    fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            actions(fg)
            // The More button appears only when there is at least one entry. The Box anchors the
            // dropdown to that button.
            if (overflow.isNotEmpty()) {
                Box {
                    BarButton(Icons.Outlined.MoreVert, nl("More", "थप", "और"), fg) { more = true }
                    DropdownMenu(expanded = more, onDismissRequest = { more = false },
                        containerColor = Tokens.bgSurface) {
                        overflow.forEach { a ->
                            DropdownMenuItem(
                                text = { a.label() },
                                onClick = { more = false; a.onClick() },
                                leadingIcon = { Icon(a.icon, null) },
                            )
                        }
                    }
                }
            }
            // Global items only when a router is in scope.
            if (router != null) GlobalItems(router, fg, transparent)
            else LangSwitch(selected = transparent)   // router-less screens keep the language toggle
        }
        // The hairline divider is drawn only on the opaque bar. An overlaid transparent bar has no
        // bottom edge.
        if (!transparent) HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
    }
}

/**
 * A circular 40 dp touch target with a 22 dp icon. Clipping before clickable keeps the ripple
 * round, and label serves as the icon's content description.
 */
@Composable
fun BarButton(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, label, tint = tint, modifier = Modifier.size(22.dp))
    }
}

// Global items: app launcher + language toggle (unless compact), bell (live counts
// + sheet), initials avatar (account menu). Sign-in button when signed out.
@Composable
fun RowScope.GlobalItems(router: Router, fg: Color, transparent: Boolean, compact: Boolean = false) {
    // RowScope receiver: this must be called inside a Row, as GlobalTopBar does. With compact =
    // true, the launcher and language switch move into AccountMenu.
    if (LocalGlobalTopBarHidden.current) return
    // Signed in only when both userId and sessionToken are non-empty. If either is empty, the Sign
    // in pill shows instead of the bell and avatar.
    val signedIn = router.userId.isNotEmpty() && router.sessionToken.isNotEmpty()
    // Each of these four flags shows one overlay. Callbacks from the menus flip them, for example
    // the account menu's Apps item closes the menu and opens the launcher.
    var launcher by remember { mutableStateOf(false) }
    var bell by remember { mutableStateOf(false) }
    var account by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }

    if (!compact) {
        BarButton(Icons.Outlined.Apps, nl("All apps", "सबै एप", "सभी ऐप"), fg) { launcher = true }
        LangSwitch(Modifier.padding(horizontal = 2.dp), selected = transparent)
    }

    // The signed-out branch is a rounded pill that navigates to Screen.Welcome.
    if (!signedIn) {
        Spacer(Modifier.width(6.dp))
        Box(
            Modifier.clip(RoundedCornerShape(999.dp)).background(Tokens.primary)
                .clickable { router.go(Screen.Welcome) }
                .padding(horizontal = 12.dp, vertical = 7.dp),
        ) {
            Text(nl("Sign in", "साइन इन", "साइन इन करें"),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    } else {
        MailUnreadEffect()
        // Refresh the bell counts every 30 s while signed in.
        LaunchedEffect(router.userId) {
            // Keyed on userId, so the loop restarts for a new user and is cancelled when this
            // branch leaves composition. The first refresh runs at once, and later refreshes
            // follow every 30 s.
            while (true) {
                BellCounts.refresh(router.userId)
                delay(30_000)
            }
        }
        val nChats = BellCounts.chats
        val nMails = MailRepo.getBadgeCount()
        val nFollow = Connections.requestCount
        // One badge total across three sources. For example, 3 chats, 100 mails and 0 follow
        // requests give 103.
        val nBell = nChats + nMails + nFollow
        Box {
            BarButton(Icons.Outlined.Notifications, nl("Notifications", "सूचनाहरू", "सूचनाएं"), fg) { bell = true }
            // The badge is drawn only for a positive total and is offset into the button's
            // top-right corner. Its minimum 16 dp size keeps single digits circular.
            if (nBell > 0) Box(Modifier.align(Alignment.TopEnd).offset(x = (-2).dp, y = 4.dp)
                .heightIn(min = 16.dp).widthIn(min = 16.dp)
                .clip(RoundedCornerShape(999.dp)).background(Tokens.accent)
                .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center) {
                // Totals above 99 are capped for display, so 103 shows as "99+". The sheet still
                // lists each exact count.
                Text(if (nBell > 99) "99+" else "$nBell", color = Color.White, fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.width(2.dp))

        Box {
            // Builds up to two initials. For example, "  ram  bahadur thapa " becomes [ram,
            // bahadur, thapa], then RB. A blank name splits to [""], is filtered to nothing and
            // shows "?".
            val initials = router.displayName.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                .take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
            Box(Modifier.size(32.dp).clip(CircleShape).background(Tokens.primary)
                .clickable { account = true },
                contentAlignment = Alignment.Center) {
                Text(initials, color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            }
            // Placing the menu in the same Box as the avatar anchors the dropdown to it.
            AccountMenu(
                router = router,
                expanded = account,
                compact = compact,
                onApps = { account = false; launcher = true },
                onDismiss = { account = false },
                onSignOut = { account = false; confirmSignOut = true },
            )
        }

        // The sheet, and its state remembered here, exist only while bell is true, so each opening
        // starts fully expanded with fresh state.
        if (bell) {
            val bellState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(onDismissRequest = { bell = false }, sheetState = bellState,
                containerColor = Tokens.bgScreen) {
                Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 28.dp)) {
                    Text(nl("Notifications", "सूचनाहरू", "सूचनाएं"), color = Tokens.text,
                        fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 8.dp))
                    // "All caught up" shows only when the total is 0. Each row below appears only
                    // for a positive count and closes the sheet before navigating.
                    if (nBell == 0)
                        Text(nl("You're all caught up.", "सबै हेरिसक्नुभयो।", "आपने सब देख लिया है।"),
                            color = Tokens.text2, fontSize = 14.sp,
                            modifier = Modifier.padding(vertical = 12.dp))
                    if (nChats > 0) BellRow(Icons.AutoMirrored.Outlined.Chat,
                        nl("Unread chats", "नपढिएका च्याट", "अपठित चैट"), nChats) {
                        bell = false; router.go(Screen.Home) }
                    if (nMails > 0) BellRow(Icons.Outlined.Mail,
                        nl("Unread mail", "नपढिएका मेल", "अपठित मेल"), nMails) { bell = false; router.openMail() }
                    if (nFollow > 0) BellRow(Icons.Outlined.PersonAdd,
                        nl("Follow requests", "फलो अनुरोध", "फ़ॉलो अनुरोध"), nFollow) {
                            bell = false; router.openPeople(PeopleTab.Requests) }
                }
            }
        }

        // The dialog is removed before clearSession runs, so confirming closes it in the same
        // step.
        if (confirmSignOut) SignOutConfirm(
            onDismiss = { confirmSignOut = false },
            onConfirm = { confirmSignOut = false; router.clearSession() },
        )
    }

    // This is outside the signed-in branch, so the Apps button opens the launcher for signed-out
    // users too.
    if (launcher) AppLauncherSheet(router = router, onDismiss = { launcher = false })
}

/**
 * Tapping outside and Cancel both call onDismiss. Only the Sign out button calls onConfirm.
 */
@Composable
fun SignOutConfirm(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(nl("Sign out", "साइन आउट", "साइन आउट")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(nl("Cancel", "रद्द गर्नुहोस्", "रद्द करें")) }
        },
        title = { Text(nl("Sign out?", "साइन आउट गर्ने?", "साइन आउट करें?")) },
        text = {
            Text(nl("You will need to sign in again.", "तपाईंले फेरि साइन इन गर्नुपर्नेछ।",
                "आपको फिर से साइन इन करना होगा।"))
        },
    )
}

/**
 * The account dropdown's content. Profile, Settings and theme items call onDismiss themselves
 * before acting, while Apps and Sign out rely on callbacks that clear the menu flag in
 * GlobalItems.
 */
@Composable
private fun AccountMenu(
    router: Router,
    expanded: Boolean,
    compact: Boolean,
    onApps: () -> Unit,
    onDismiss: () -> Unit,
    onSignOut: () -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss,
        containerColor = Tokens.bgSurface) {
        // The name header and its divider appear only when the display name has non-space text.
        if (router.displayName.isNotBlank()) {
            Text(router.displayName, color = Tokens.text, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            HorizontalDivider(color = Tokens.border)
        }
        // Profile opens the person screen for the signed-in user's own id.
        MenuRow(Icons.Outlined.Person, nl("Profile", "प्रोफाइल", "प्रोफ़ाइल")) {
            onDismiss(); router.openPerson(router.userId) }
        MenuRow(Icons.Outlined.Settings, nl("Settings", "सेटिङ", "सेटिंग्स")) {
            onDismiss(); router.go(Screen.Settings) }
        // Compact bars put the launcher and language switch here, since GlobalItems skipped them.
        if (compact) {
            MenuRow(Icons.Outlined.Apps, nl("All apps", "सबै एप", "सभी ऐप"), onApps)
            Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { LangSwitch() }
        }
        HorizontalDivider(color = Tokens.border)
        // Theme picker.
        val ctx = LocalContext.current
        Text(nl("Theme", "थिम", "थीम"), color = Tokens.text2, fontSize = 12.sp,
            modifier = Modifier.padding(start = 16.dp, top = 6.dp))
        // Each pair is a mode key passed to ThemeMode.set plus its shown name. The icon is chosen
        // from the key, and "system" falls to the else branch. No item marks the current mode.
        listOf("system" to nl("System", "प्रणाली", "सिस्टम"), "light" to nl("Light", "उज्यालो", "लाइट"),
            "dark" to nl("Dark", "अँध्यारो", "डार्क")).forEach { (m, name) ->
            DropdownMenuItem(
                text = { Text(name) },
                onClick = { ThemeMode.set(ctx, m); onDismiss() },
                leadingIcon = {
                    Icon(
                        when (m) {
                            "light" -> Icons.Outlined.LightMode
                            "dark" -> Icons.Outlined.DarkMode
                            else -> Icons.Outlined.SettingsBrightness
                        },
                        null, tint = Tokens.text2, modifier = Modifier.size(18.dp),
                    )
                },
            )
        }
        HorizontalDivider(color = Tokens.border)
        // Sign out only reports the choice upward. GlobalItems then shows SignOutConfirm before
        // the session is cleared.
        DropdownMenuItem(
            text = { Text(nl("Sign out", "साइन आउट", "साइन आउट"), color = Tokens.danger,
                fontWeight = FontWeight.SemiBold, fontSize = 14.sp) },
            onClick = onSignOut,
            leadingIcon = { Icon(Icons.AutoMirrored.Outlined.Logout, null, tint = Tokens.danger,
                modifier = Modifier.size(18.dp)) },
        )
    }
}

/**
 * A tappable row in the notification sheet with a count pill. Clipping to Tokens.r2 before
 * clickable keeps the ripple inside the rounded shape.
 */
@Composable
private fun BellRow(icon: ImageVector, label: String, count: Int, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(Tokens.r2).clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Tokens.primary, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, color = Tokens.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Box(Modifier.clip(RoundedCornerShape(999.dp)).background(Tokens.accent)
            .padding(horizontal = 8.dp, vertical = 2.dp)) {
            // When AppLanguage.lang is "ne", the count's digits go through
            // NepaliCalendar.toDevanagari. Other languages show them as is.
            Text(if (AppLanguage.lang == "ne") NepaliCalendar.toDevanagari("$count") else "$count",
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * onClick is passed through unchanged, so each caller closes the menu itself.
 */
@Composable
private fun MenuRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label, fontSize = 14.sp) },
        onClick = onClick,
        leadingIcon = { Icon(icon, null, tint = Tokens.text2, modifier = Modifier.size(18.dp)) },
    )
}

// Auto-hiding bar over a gradient: shown when the page opens and for 6 s after
// each tap on the empty top zone, then hidden so the content fills the page.
@Composable
fun AutoHideTopBar(title: String, onBack: () -> Unit, modifier: Modifier = Modifier, statusBar: Boolean = true, actions: @Composable RowScope.(Color) -> Unit = {}) {
    // Hidden routes return before the timer below is ever started.
    if (LocalGlobalTopBarHidden.current) return
    // Starts visible, so the bar is seen when the page opens.
    var shown by remember { mutableStateOf(true) }
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on tick, so each change cancels the running timer and starts a new one. The bar shows,
    // then hides after 6000 ms. On first composition tick is 0, which gives the opening 6 s.
    LaunchedEffect(tick) { shown = true; delay(6000); shown = false }
    Box(modifier.fillMaxWidth()) {
        AnimatedVisibility(visible = shown, enter = fadeIn(), exit = fadeOut()) {
            // The dark-to-clear gradient keeps the white title and icons readable over any
            // content.
            Box(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color(0x99000000), Color.Transparent)))) {
                // transparent = true gives white text and no divider. Global items still appear if
                // a router is in scope.
                GlobalTopBar(title, onBack = onBack, transparent = true, statusBar = statusBar, actions = actions)
            }
        }
        // An invisible, ripple-free tap zone as tall as the bar exists only while the bar is
        // hidden. A tap bumps tick, which shows the bar again for 6 s, and the zone is then
        // removed.
        if (!shown) Box(Modifier.fillMaxWidth().let { if (statusBar) it.statusBarsPadding() else it }
            .height(56.dp).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { tick += 1 })
    }
}
