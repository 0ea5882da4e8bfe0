/*
 * Builds the loans screen UI for a Nepali workspace app. Top-level helpers format numbers, paisa
 * amounts and AD/BS dates according to the app language and the Nepali-digits setting, and map
 * loan direction and status to colours. The composables layer from small to large: chips, avatar
 * and progress bar feed into LoanCard, and LoanTotalsStrip and LoanTabs sit beside the cards.
 * LoanCard keeps the only local state, whether its overflow menu is open, and reports every user
 * choice upward as a LoanAct through onAct. Colours come from paper(), and labels pass English,
 * Nepali and Hindi texts to nl on each composition.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallMade
import androidx.compose.material.icons.automirrored.outlined.CallReceived
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.MoneyOff
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.ReportGmailerrorred
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.AppLanguage
import com.telriRen.gov.np.core.NepaliCalendar
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/** ne-NP digit toggle for inline numbers (same switch as money). */
fun lnum(n: Any): String = if (WsPrefs.nepaliDigits) Money.toNepaliDigits(n.toString()) else n.toString()

/** Format paisa via the shared [Money], honouring the Nepali-digits setting. */
fun lmoney(p: Long, whole: Boolean = false): String =
    Money.formatNpr(p, WsPrefs.nepaliDigits, whole = whole)

/** English AD label for an ISO yyyy-MM-dd ("Mon 14 Jul 2025"); returns [iso] unchanged if it can't be parsed. */
fun adLabel(iso: String, short: Boolean = false): String = try {
    // The short pattern gives "14 Jul" and the long one "Mon 14 Jul 2025". Catching Throwable
    // means an empty or malformed string is shown as it was passed rather than failing the
    // composition.
    LocalDate.parse(iso).format(if (short) AD_SHORT else AD_FMT)
} catch (_: Throwable) { iso }
/**
 * Locale.ENGLISH fixes the day and month names, so AD labels stay English even on a device set to
 * another locale.
 */
private val AD_FMT = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH)
private val AD_SHORT = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)

/** BS label for the active language, falling back to the other language's label and then
 *  to a locally computed BS date for [iso]. */
fun bsLabel(bs: String, bsNe: String, iso: String? = null): String {
    // The active language's label wins and the other is the fallback. For example, with Nepali
    // active, an empty bsNe and a bs of "2082-03-30", the result is "2082-03-30".
    val s = if (AppLanguage.isNepali) bsNe.ifEmpty { bs } else bs.ifEmpty { bsNe }
    if (s.isNotEmpty()) return s
    // The BS date is computed locally only when both supplied labels are empty. Without an iso the
    // result is "", so callers must test isNotEmpty before adding a separator.
    return iso?.let { localBs(it) } ?: ""
}

/**
 * Converts the ISO day to a java.util.Date at local midnight in the device zone so the instant
 * falls on that calendar day. Any parse or formatting failure yields "" rather than throwing.
 */
fun localBs(iso: String): String {
    return try {
        val date = Date.from(
            LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant(),
        )
        // The formatter locale follows the app language, not the device locale.
        val locale = if (AppLanguage.isNepali) "ne" else "en"
        NepaliCalendar.formatDate(date, locale, NepaliCalendar.Style.SHORT)
    } catch (_: Throwable) {
        ""
    }
}

/** Tone pair for loans the user lent (receivable). */
fun loanTone(p: com.telriRen.gov.np.ui.theme.PaperColors): Tone = if (p.dark)
    /**
     * The dark theme pairs a lighter ink with a more opaque tint than the light theme, so the chip
     * stays readable on dark surfaces. The high byte of each packed Color is its alpha.
     */
    Tone(soft = Color(0x2914A3A0), ink = Color(0xFF5FD0CD))
else
    Tone(soft = Color(0x1F0E8C8A), ink = Color(0xFF0B6E6C))

/** Chip colours for a loan status. */
fun statusColors(s: String, p: PaperColors): ChipColors = when (s) {
    "disputed", "pending_ack" -> ChipColors(p.warningTint, p.warning)
    "overdue", "bad_debt"     -> ChipColors(p.dangerTint, p.danger)
    "repaid"                  -> ChipColors(p.greenTint, p.green)
    "partially_repaid"        -> tone("expense", p).let { ChipColors(it.soft, it.ink) }
    "written_off"             -> ChipColors(p.surface2, p.ink2)
    else                      -> loanTone(p).let { ChipColors(it.soft, it.ink) }
}

/**
 * RoundedCornerShape(50) is a 50 percent corner radius, which gives the chip fully round ends at
 * any width.
 */
@Composable
fun LoanChip(text: String, colors: ChipColors, icon: ImageVector? = null) {
    Row(modifier = Modifier.clip(RoundedCornerShape(50)).background(colors.bg)
        .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the text beside it carries the meaning. The
        // spacer is added only with an icon, so text-only chips get no leading gap.
        if (icon != null) { Icon(icon, null, Modifier.size(12.dp), colors.fg); Spacer(Modifier.width(4.dp)) }
        Text(text, color = colors.fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Round avatar from initials with a direction glyph dot. [size] is the circle diameter. */
@Composable
fun LoanAvatar(party: LoanParty, lentIsUser: Boolean, size: Int = 42) {
    val c = paper()
    // Lent loans use the receivable tone and borrowed loans the "budget" tone. LoanProgress makes
    // the same choice, so the avatar and the bar match.
    val t = if (lentIsUser) loanTone(c) else tone("budget", c)
    val initials = LoanMath.initials(party.title)
    // This is the badge diameter as a fraction of the avatar. At the default size of 42 the badge
    // is 17.64dp, the initials are 15.12sp and the arrow glyph is 10.92dp.
    val ring = 0.42f
    Box(modifier = Modifier.size(size.dp).clip(CircleShape).background(t.soft), contentAlignment = Alignment.Center) {
        Text(initials, color = t.ink, fontSize = (size * 0.36f).sp, fontWeight = FontWeight.Bold)
        // The badge is clipped and filled twice: first with the surface colour, then, after 1.5dp
        // padding, with the tone ink. This leaves a thin surface-coloured ring that separates the
        // badge from the avatar behind it.
        Box(modifier = Modifier.align(Alignment.BottomEnd).size((size * ring).dp).clip(CircleShape)
            .background(c.surface).padding(1.5.dp).clip(CircleShape).background(t.ink),
            contentAlignment = Alignment.Center) {
            // The arrow's content description reuses the lent or borrowed text, so screen readers
            // announce the loan direction.
            Icon(if (lentIsUser) Icons.AutoMirrored.Outlined.CallMade else Icons.AutoMirrored.Outlined.CallReceived,
                if (lentIsUser) LoanText.youLent() else LoanText.youBorrowed(), Modifier.size((size * 0.26f).dp), c.surface)
        }
    }
}

/** Segmented settlement bar: settled part solid + pending part paler. */
@Composable
fun LoanProgress(loan: Loan, height: Int = 6) {
    val c = paper()
    val t = if (loan.lent) loanTone(c) else tone("budget", c)
    val settled = LoanMath.fraction(loan.repaidPaisa, loan.totalDuePaisa)
    // Pending repayments are added to the repaid amount, so this width covers both the settled and
    // the awaiting-confirmation parts. Both values are used as fillMaxWidth fractions.
    val both = LoanMath.fraction(loan.repaidPaisa + loan.pendingPaisa, loan.totalDuePaisa)
    // Status overrides the direction tone: danger for overdue or bad debt, ink3 for written off,
    // green for repaid.
    val fill = when (loan.status) {
        "overdue" -> c.danger; "bad_debt" -> c.danger; "written_off" -> c.ink3
        "repaid" -> c.green; else -> t.ink
    }
    // Box stacks its children in order. The paler "both" segment is drawn first and the solid
    // settled segment on top, so the pale colour shows only past the settled width. Reversing the
    // order would hide the settled part.
    Box(modifier = Modifier.fillMaxWidth().height(height.dp).clip(RoundedCornerShape(50)).background(c.surface2),
        contentAlignment = Alignment.TopStart) {
        // The pale segment is skipped when nothing is pending, which leaves it no extra width.
        if (both > settled) Box(Modifier.fillMaxWidth(both).fillMaxHeight().clip(RoundedCornerShape(50)).background(fill.copy(alpha = 0.3f)))
        if (settled > 0f) Box(Modifier.fillMaxWidth(settled).fillMaxHeight().clip(RoundedCornerShape(50)).background(fill))
    }
}

/** Inline status chips: status pill + needs-action chips + pending note + toggles, wrapping. */
@Composable
fun LoanChips(loan: Loan) {
    val c = paper()
    // FlowRow wraps the chips onto further lines instead of clipping them on narrow cards.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        LoanChip(LoanText.status(loan.status), statusColors(loan.status, c))
        if (loan.needs("acknowledge")) LoanChip(
            nl("Needs your acknowledgement", "तपाईंको स्वीकृति चाहिन्छ", "आपकी स्वीकृति चाहिए"),
            ChipColors(c.warningTint, c.warning), Icons.Outlined.TaskAlt)
        if (loan.needs("confirm_repayment")) LoanChip(
            nl("Confirm repayment", "भुक्तानी पुष्टि गर्नुहोस्", "भुगतान की पुष्टि करें"),
            ChipColors(c.warningTint, c.warning), Icons.Outlined.DoneAll)
        if (loan.needs("review_schedule")) LoanChip(
            nl("New schedule to review", "नयाँ तालिका हेर्नुहोस्", "नई अनुसूची देखें"),
            ChipColors(c.warningTint, c.warning), Icons.Outlined.EventRepeat)
        // The pending-amount note is suppressed while the confirm-repayment chip is showing, so
        // the same pending money is not flagged twice.
        if (loan.pendingPaisa > 0 && !loan.needs("confirm_repayment")) LoanChip(
            nl("${lmoney(loan.pendingPaisa, true)} awaiting confirmation",
               "${lmoney(loan.pendingPaisa, true)} पुष्टि बाँकी",
               "${lmoney(loan.pendingPaisa, true)} पुष्टि लंबित"), ChipColors(c.surface2, c.ink2))
        if (loan.muted) LoanChip(nl("Reminders muted", "सम्झना बन्द", "रिमाइंडर बंद"), ChipColors(c.surface2, c.ink2), Icons.Outlined.NotificationsOff)
        if (loan.frozen) LoanChip(nl("Paused", "रोकिएको", "रुका हुआ"), ChipColors(c.surface2, c.ink2), Icons.Outlined.PauseCircle)
    }
}

/** Next-due line: next instalment, its AD and BS dates and the days left; danger-coloured once overdue. */
@Composable
fun NextDueLine(loan: Loan) {
    val c = paper()
    // With no next instalment the function emits nothing.
    val nd = loan.nextDue ?: return
    // A days value supplied on the instalment is preferred. Otherwise it is computed against
    // today, and it can still end up null.
    val daysN = nd.days ?: LoanMath.daysUntil(nd.dueOn, Stats.todayIso())
    // Only a negative count counts as overdue. Zero means due today and keeps the neutral colour.
    val overdue = daysN != null && daysN < 0
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Event, null, Modifier.size(14.dp), if (overdue) c.danger else c.ink3)
        Spacer(Modifier.width(6.dp))
        val text = buildString {
            append(nl("Next", "अर्को", "अगला")); append(" ")
            append(lmoney(nd.amountPaisa, true)); append(" · ")
            append(adLabel(nd.dueOn, true))
            // Passing dueOn lets bsLabel compute a BS date locally when the loan carries no BS
            // labels. An empty result adds no separator.
            val b = bsLabel(nd.bs, nd.bsNe, nd.dueOn)
            if (b.isNotEmpty()) { append(" · "); append(b) }
            if (daysN != null) { append(" · "); append(LoanText.days(daysN)) }
        }
        Text(text, color = if (overdue) c.danger else c.ink2, fontSize = 12.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Loan card: avatar + party line, amounts, progress, next due and chips; when [onAct] is given
 *  and the card is not [compact], an action row with an overflow menu. */
@Composable
fun LoanCard(loan: Loan, onOpen: () -> Unit, onAct: ((LoanAct) -> Unit)? = null,
             compact: Boolean = false) {
    val c = paper()
    // The open flag lives per card. It is cleared on dismiss and before any chosen action is
    // forwarded.
    var menu by remember { mutableStateOf(false) }
    // Any pending action entry tints the card border with the warning colour.
    val needs = loan.needsAction.isNotEmpty()
    // Clip comes before background and clickable comes before padding, so the ripple stays inside
    // the rounded shape and the whole padded card is the touch target.
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(c.surface)
        .border(0.5.dp, if (needs) c.warning.copy(alpha = 0.6f) else c.border, RoundedCornerShape(18.dp))
        .clickable { onOpen() }.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Party line
        Row(verticalAlignment = Alignment.CenterVertically) {
            LoanAvatar(loan.party, loan.lent, if (compact) 36 else 42)
            Spacer(Modifier.width(12.dp))
            // The weight lets the name column take the leftover width and truncate, while the
            // amount column keeps its natural size.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(loan.party.title.ifEmpty { nl("Someone", "कोही", "कोई") }, color = c.ink,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // The handle appears only for a linked party with a non-blank name. If the handle
                // is null or the condition fails, the entry becomes null and listOfNotNull drops
                // it, leaving just the lent or borrowed line.
                val sub = listOfNotNull(
                    loan.party.handle?.let { "@$it" }.takeIf { loan.party.linked && loan.party.name.isNotBlank() },
                    "${if (loan.lent) LoanText.youLent() else LoanText.youBorrowed()} ${adLabel(loan.lentOn, true)}",
                ).joinToString(" · ")
                Text(sub, color = c.ink3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Closed loans show the total due with their status beneath. Open loans show the
                // outstanding amount "of" the total.
                Text(lmoney(if (loan.closed) loan.totalDuePaisa else loan.outstandingPaisa, true),
                    color = if (loan.status == "overdue") c.danger else c.ink,
                    fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(if (loan.closed) LoanText.status(loan.status)
                     else nl("of ${lmoney(loan.totalDuePaisa, true)}", "${lmoney(loan.totalDuePaisa, true)} मध्ये", "${lmoney(loan.totalDuePaisa, true)} में से"),
                    color = c.ink3, fontSize = 11.sp)
            }
        }
        LoanProgress(loan)
        if (!compact || loan.nextDue != null) NextDueLine(loan)
        LoanChips(loan)
        // Action row: primary actions plus the overflow menu.
        if (onAct != null && !compact) {
            // Each button is gated by the loan's own permission flags. Record repayment is also
            // hidden once the loan is closed.
            val can = loan.can
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (can.remind) CardAction(Icons.Outlined.NotificationsActive,
                    nl("Remind now", "अहिले सम्झाउनुहोस्", "अभी याद दिलाएँ"), false) { onAct(LoanAct.Remind) }
                if (can.recordRepayment && !loan.closed)
                    CardAction(Icons.Outlined.Payments, nl("Record repayment", "भुक्तानी राख्नुहोस्", "भुगतान दर्ज करें"), true) { onAct(LoanAct.Repay) }
                // The weighted spacer pushes the overflow button to the far end of the row.
                Spacer(Modifier.weight(1f))
                // The Box gives DropdownMenu the icon button as its anchor, so the menu opens next
                // to it.
                Box {
                    IconButton(onClick = { menu = true }, Modifier.size(34.dp)) {
                        Icon(Icons.Outlined.MoreHoriz, nl("More actions", "थप कार्य", "और कार्य"), tint = c.ink2) }
                    // The wrapper closes the menu before passing the action on, so it never stays
                    // open behind whatever the action opens.
                    LoanMenu(loan, menu, { menu = false }, onAct = { a -> menu = false; onAct(a) })
                }
            }
        }
    }
}

/** Compact pill action inside the card. [primary] = green-filled track with on-green content;
 *  otherwise the neutral surface-2 track. */
@Composable
private fun CardAction(icon: ImageVector, text: String, primary: Boolean = false, onClick: () -> Unit) {
    val c = paper()
    // Primary actions get the green track with onGreen content. Others get surface2 with ink text
    // and an ink2 icon.
    Row(modifier = Modifier.clip(RoundedCornerShape(50))
        .background(if (primary) c.green else c.surface2)
        .clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(15.dp), if (primary) c.onGreen else c.ink2)
        Spacer(Modifier.width(6.dp))
        Text(text, color = if (primary) c.onGreen else c.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Overflow menu listing the actions the loan permits. */
@Composable
fun LoanMenu(loan: Loan, expanded: Boolean, onDismiss: () -> Unit, onAct: (LoanAct) -> Unit) {
    // Remind and Record repayment appear here as well as on the card row. The menu applies the
    // same permission and closed checks as the row.
    val c = paper(); val can = loan.can
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, containerColor = c.surface) {
        if (can.remind) LoanMenuItem(onAct, Icons.Outlined.NotificationsActive, nl("Remind now", "अहिले सम्झाउनुहोस्", "अभी याद दिलाएँ"), act = LoanAct.Remind)
        if (can.recordRepayment && !loan.closed) LoanMenuItem(onAct, Icons.Outlined.Payments, nl("Record repayment", "भुक्तानी राख्नुहोस्", "भुगतान दर्ज करें"), act = LoanAct.Repay)
        if (can.proposeSchedule && !loan.closed) LoanMenuItem(onAct, Icons.Outlined.EventRepeat, nl("Change schedule", "तालिका बदल्नुहोस्", "अनुसूची बदलें"), act = LoanAct.Propose)
        // Mute toggle as a menu row.
        LoanMenuItem(onAct,
            if (loan.muted) Icons.Outlined.NotificationsActive else Icons.Outlined.NotificationsOff,
            if (loan.muted) nl("Unmute reminders", "सम्झना खोल्नुहोस्", "रिमाइंडर चालू करें")
            else nl("Mute reminders", "सम्झना बन्द गर्नुहोस्", "रिमाइंडर बंद करें"), act = LoanAct.Mute)
        if (can.dispute) LoanMenuItem(onAct, Icons.Outlined.ReportGmailerrorred, nl("Dispute", "विवाद गर्नुहोस्", "विवाद करें"), danger = true, act = LoanAct.Dispute)
        // Write off and Mark as bad debt share the single writeOff permission, so they always
        // appear together.
        if (can.writeOff) {
            LoanMenuItem(onAct, Icons.Outlined.VolunteerActivism, nl("Write off (forgive)", "मिनाहा गर्नुहोस्", "माफ़ करें"), act = LoanAct.WriteOff)
            LoanMenuItem(onAct, Icons.Outlined.MoneyOff, nl("Mark as bad debt", "डुबेको ऋण भनी चिनो लगाउनुहोस्", "डूबा कर्ज़ चिह्नित करें"), danger = true, act = LoanAct.BadDebt)
        }
        if (can.reopen) LoanMenuItem(onAct, Icons.Outlined.Replay, nl("Reopen", "फेरि खोल्नुहोस्", "फिर से खोलें"), act = LoanAct.Reopen)
        if (can.delete) LoanMenuItem(onAct, Icons.Outlined.Delete, nl("Delete", "मेटाउनुहोस्", "हटाएँ"), danger = true, act = LoanAct.Delete)
    }
}

@Composable
private fun LoanMenuItem(onAct: (LoanAct) -> Unit, icon: ImageVector, label: String, danger: Boolean = false, act: LoanAct) {
    val c = paper()
    DropdownMenuItem(
        text = { Text(label, color = if (danger) c.danger else c.ink) },
        onClick = { onAct(act) },
        leadingIcon = { Icon(icon, null, tint = if (danger) c.danger else c.ink2) })
}

/** Summary totals tiles with a colour dot each; a null [totals] shows placeholders. */
@Composable
fun LoanTotalsStrip(totals: LoanTotals?, modifier: Modifier = Modifier) {
    val c = paper()
    // The function emits two rows and a spacer as siblings in the caller's layout, so it expects a
    // vertical parent such as a Column. The same modifier is applied to both rows.
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        TotalTile(nl("To receive", "पाउनुपर्ने", "मिलना है"), totals?.receivablePaisa, loanTone(c).ink, Modifier.weight(1f))
        TotalTile(nl("To pay", "तिर्नुपर्ने", "चुकाना है"), totals?.payablePaisa, c.warning, Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The overdue tile adds both directions together. For example, 5,000 overdue to receive
        // and 2,000 overdue to pay shows 7,000, with an "in · out" breakdown line only when both
        // parts are above zero.
        TotalTile(nl("Overdue", "म्याद नाघेको", "अतिदेय"),
            totals?.let { it.overdueReceivablePaisa + it.overduePayablePaisa }, c.danger, Modifier.weight(1f),
            sub = totals?.let { t -> if (t.overduePayablePaisa > 0 && t.overdueReceivablePaisa > 0)
                nl("${lmoney(t.overdueReceivablePaisa, true)} in · ${lmoney(t.overduePayablePaisa, true)} out",
                   "${lmoney(t.overdueReceivablePaisa, true)} आउने · ${lmoney(t.overduePayablePaisa, true)} तिर्ने",
                   "${lmoney(t.overdueReceivablePaisa, true)} आना · ${lmoney(t.overduePayablePaisa, true)} देना") else null })
        // The forgiven line appears only when some amount has been written off. The main value is
        // bad debt alone.
        TotalTile(nl("Bad debt", "डुबेको ऋण", "डूबा कर्ज़"), totals?.badDebtPaisa, c.ink2, Modifier.weight(1f),
            sub = totals?.let { if (it.writtenOffPaisa > 0)
                nl("${lmoney(it.writtenOffPaisa, true)} forgiven", "${lmoney(it.writtenOffPaisa, true)} मिनाहा", "${lmoney(it.writtenOffPaisa, true)} माफ़") else null })
    }
}

@Composable
private fun TotalTile(label: String, value: Long?, color: Color, modifier: Modifier, sub: String? = null) {
    val c = paper()
    Column(modifier = modifier.clip(RoundedCornerShape(14.dp)).background(c.surface)
        .border(0.5.dp, c.border, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(color)); Spacer(Modifier.width(6.dp))
            Text(label, color = c.ink3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // While totals are loading, a grey bar at 60 percent of the tile width stands in for the
        // amount, keeping the tile height stable.
        if (value == null) Box(Modifier.fillMaxWidth(0.6f).height(18.dp).clip(RoundedCornerShape(4.dp)).background(c.border))
        else Text(lmoney(value, true), color = c.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (sub != null) Text(sub, color = c.ink3, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Pill tabs from [loanTabs] with counts. [counts] null = loading (no number shown). */
@Composable
fun LoanTabs(selected: String, counts: LoanCounts?, onPick: (String) -> Unit) {
    val c = paper()
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.surface2).padding(3.dp),
        verticalAlignment = Alignment.Top) {
        // The order of loanTabs fixes the left-to-right tab order. Each tab takes an equal share
        // of the width.
        val tabs = loanTabs()
        tabs.forEach { t ->
            val on = t == selected
            // Every tab other than lent, borrowed and settled reads the writtenOff count.
            val n = when (t) {
                "lent" -> counts?.lent; "borrowed" -> counts?.borrowed
                "settled" -> counts?.settled; else -> counts?.writtenOff
            }
            Row(modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                .background(if (on) c.surface else Color.Transparent)
                .clickable { onPick(t) }.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text(LoanText.tab(t), color = if (on) c.ink else c.ink2, fontSize = 12.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
                // The count is shown only when it is above zero, and lnum switches it to Nepali
                // digits when that setting is on.
                if (n != null && n > 0) {
                    Spacer(Modifier.width(4.dp))
                    Text(lnum(n), color = if (on) c.green else c.ink3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
