/*
 * Builds the hub's cards inside a lazy list. A loader item fills one HubState per user, held in
 * HubCache, and each card reads its own part of that state. A null part shows a loading note, and
 * an empty one shows an empty note. Card order and the hidden set come from HubLayout, and in edit
 * mode each card becomes an EditRow that changes them. The loads run in parallel, and a failed
 * load keeps the value it had before, so a failed refresh does not blank a card.
 */
package com.telriRen.gov.np.ui.screens.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.AppLanguage
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens
import com.telriRen.gov.np.workspace.LoanTotals
import com.telriRen.gov.np.workspace.LoansApi
import com.telriRen.gov.np.workspace.Money
import com.telriRen.gov.np.workspace.WorkspaceApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The hub dashboard: the cards in [HubLayout.order] less the hidden ones. In edit mode every card
 * is listed as a row with move-up, move-down and hide/show controls, then Reset and Done ([onDone]).
 * Its first item runs the loaders that fill [HubCache.stateFor] the signed-in user.
 */
internal fun LazyListScope.hubDashboard(router: Router, editing: Boolean, onDone: () -> Unit) {
    // The loader is a lazy item of its own, so its effect runs only while that item is composed;
    // as the first item it composes with the top of the list.
    item(key = "dash-load") { HubLoaders(router) }
    // In edit mode hidden cards stay listed so they can be shown again. Either way the list keeps
    // HubLayout.order.
    val shown = HubLayout.order.filter { editing || it !in HubLayout.hidden }
    shown.forEachIndexed { i, id ->
        item(key = "card-$id") {
            // The neighbours come from the shown list and are null at either end, which disables
            // that arrow. For example, shown [today, tasks, map] at i = 0 gives up = null and down
            // = tasks.
            if (editing) EditRow(id, up = shown.getOrNull(i - 1), down = shown.getOrNull(i + 1))
            else Card(id, router)
        }
    }
    if (editing) item(key = "dash-edit-foot") {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Reset only calls HubLayout.reset(). Done only calls onDone, so leaving edit mode is
            // up to the caller.
            Pill(nl("Reset", "पहिलेजस्तै", "रीसेट करें"), Tokens.text2) { HubLayout.reset() }
            Pill(nl("Done", "सकियो", "हो गया"), Tokens.info, onDone)
        }
    }
}

/**
 * Loads the dashboard's data for the signed-in user, again on every [HubCache.reloadTick], and ends
 * a pull-to-refresh ([HubCache.pulling]) once all loads are over. A failed load keeps what was shown.
 */
@Composable
private fun HubLoaders(router: Router) {
    // The context is read during composition because refreshWeather needs it inside the effect.
    val ctx = LocalContext.current
    val uid = router.userId
    // A new user or a bumped reloadTick cancels the loads still running and starts a fresh round
    // for that key.
    LaunchedEffect(uid, HubCache.reloadTick) {
        // The state is looked up per uid, so two users never share loaded lists.
        val st = HubCache.stateFor(uid)
        try {
            // coroutineScope returns only after every launched load has finished, so the finally
            // block below runs once all of them are over.
            coroutineScope {
                launch { st.refreshWeather(ctx) }
                // With an empty uid only the weather loads, and every other part keeps whatever it
                // already held.
                if (uid.isNotEmpty()) {
                    launch {
                        try {
                            // Sorting by start time ascending makes MeetingsCard's take(3) show
                            // the next three meetings.
                            st.meetings = Api.meetings(uid, upcomingOnly = true).sortedBy { it.start_ts_ms }
                        } catch (e: Exception) {
                            // On failure, null becomes an empty list so the card leaves its
                            // loading note, while a list from an earlier load is kept. The other
                            // loads below follow the same rule.
                            if (st.meetings == null) st.meetings = emptyList()
                        }
                    }
                    launch {
                        try {
                            // Only tasks assigned to this user and not done are kept. They are
                            // ordered by DueAtComparator, and TasksCard shows the first three in
                            // that order.
                            st.tasks = WorkspaceApi.tasks(uid).filter { it.assigneeId == uid && !it.done }.sortedWith(DueAtComparator())
                        } catch (e: Exception) {
                            if (st.tasks == null) st.tasks = emptyList()
                        }
                    }
                    launch {
                        try {
                            val lent = LoansApi.list("lent")
                            // Totals come from the lent list alone, while the open loans merge
                            // both lists. Only loans that are not closed and have a nextDue are
                            // kept.
                            val open = (lent.loans + LoansApi.list("borrowed").loans).filter { !it.closed && it.nextDue != null }
                            st.loans = LoansSummary(lent.totals, open.sortedWith(NextDueComparator()))
                        } catch (e: Exception) {
                            // With no earlier summary, one built from a bare LoanTotals() is
                            // stored so the card stops loading.
                            if (st.loans == null) st.loans = LoansSummary(LoanTotals())
                        }
                    }
                    launch {
                        try {
                            // At most ten for_you items are fetched, and RecsCard shows all of
                            // them.
                            st.recs = RecsApi.feed("for_you", limit = 10).items
                        } catch (e: Exception) {
                            if (st.recs == null) st.recs = emptyList()
                        }
                    }
                    launch {
                        try {
                            val threads = Api.threads(uid)
                            // For example, threads with unread counts 0, 2 and 5 give
                            // UnreadSummary(2, 7): two chats and seven messages.
                            st.unread = UnreadSummary(threads.count { it.unread > 0 }, threads.sumOf { it.unread })
                        } catch (_: Exception) {
                            if (st.unread == null) st.unread = UnreadSummary(0, 0)
                        }
                    }
                }
            }
        } finally {
            // The finally block also runs when a new key cancels the effect, so pulling is cleared
            // in every case.
            HubCache.pulling = false
        }
    }
}

/**
 * An id with no case here uses the id itself as its title, which is what EditRow then shows.
 */
private fun cardTitle(id: String): String = when (id) {
    "today" -> nl("Weather and date", "मौसम र मिति", "मौसम और तारीख")
    "meetings" -> nl("Meetings", "बैठकहरू", "मीटिंग")
    "tasks" -> nl("Tasks", "कार्यहरू", "कार्य")
    "chats" -> nl("Chats", "च्याट", "चैट")
    "loans" -> nl("Loans", "ऋण", "ऋण")
    "recs" -> nl("For you", "तपाईंका लागि", "आपके लिए")
    "map" -> nl("Map", "नक्सा", "मानचित्र")
    else -> id
}

@Composable
private fun Card(id: String, router: Router) {
    // Each card reads the state of the user signed in now; an id with no case draws nothing.
    val st = HubCache.stateFor(router.userId)
    when (id) {
        "today" -> WeatherCard(st)
        "meetings" -> MeetingsCard(st, router)
        "tasks" -> TasksCard(st, router)
        "chats" -> ChatsCard(st, router)
        "loans" -> LoansCard(st, router)
        "recs" -> RecsCard(st, router)
        "map" -> MapCard(router)
    }
}

/** The white card frame every dashboard card but the weather card sits in. */
@Composable
private fun HubCard(icon: ImageVector, title: String, onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // clickable comes after clip and before the inner padding, so the whole rounded card, padding
    // included, takes the tap and its ripple stays inside the corners.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(Tokens.rCard).background(Tokens.bgSurface)
            .border(0.5.dp, Tokens.border, Tokens.rCard)
            .clickable(onClick = onClick).padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both icons pass a null description because the title text carries the meaning.
            Icon(icon, null, Modifier.size(18.dp), Tokens.primary)
            Spacer(Modifier.width(8.dp))
            Text(title, Modifier.weight(1f), color = Tokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), Tokens.text3)
        }
        Spacer(Modifier.height(8.dp))
        // The card's own content comes 8dp below the header row, inside this Column's scope.
        content()
    }
}

@Composable
private fun Note(text: String) {
    Text(text, color = Tokens.text2, fontSize = 13.sp)
}

/** A card's note while its data loads. */
@Composable
private fun LoadingNote() = Note(nl("Loading…", "लोड हुँदैछ…", "लोड हो रहा है…"))

/** The locale of the app language, for the cards' dates. */
private fun appLocale(): Locale = when (AppLanguage.lang) { "ne" -> Locale("ne", "NP"); "hi" -> Locale("hi", "IN"); else -> Locale.ENGLISH }

@Composable
private fun MeetingsCard(st: HubState, router: Router) {
    HubCard(Icons.Filled.Event, cardTitle("meetings"), { router.go(Screen.Calendar) }) {
        val list = st.meetings
        when {
            list == null -> LoadingNote()
            list.isEmpty() -> Note(nl("No upcoming meetings", "आउँदो बैठक छैन", "कोई आगामी मीटिंग नहीं"))
            else -> {
                // The format is built with the app locale on each composition. In English a
                // meeting might read "Mon 3 Jun · 14:30".
                val fmt = SimpleDateFormat("EEE d MMM · HH:mm", appLocale())
                // The next three; the calendar has the rest.
                list.take(3).forEach { m ->
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .clickable { router.openMeeting(m.code) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // A blank title falls back to the meeting code, which is also what a row
                        // tap opens.
                        Text(m.title.ifBlank { m.code }, Modifier.weight(1f), color = Tokens.text, fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.width(8.dp))
                        Text(fmt.format(Date(m.start_ts_ms)).dig(), color = Tokens.text3, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun ChatsCard(st: HubState, router: Router) {
    HubCard(Icons.AutoMirrored.Filled.Chat, cardTitle("chats"), { router.go(Screen.Home) }) {
        val u = st.unread
        when {
            u == null -> LoadingNote()
            // chats counts only threads with unread messages, so zero means nothing is unread.
            u.chats == 0 -> Note(nl("You're all caught up.", "सबै हेरिसक्नुभयो।", "आपने सब देख लिया है।"))
            else -> Note(nl("${u.messages} unread messages in ${u.chats} chats",
                "${u.chats} च्याटमा ${u.messages} नपढिएका सन्देश",
                "${u.chats} चैट में ${u.messages} अपठित संदेश").dig())
        }
    }
}

@Composable
private fun TasksCard(st: HubState, router: Router) {
    HubCard(Icons.Filled.TaskAlt, cardTitle("tasks"), { router.go(Screen.Today) }) {
        val list = st.tasks
        when {
            list == null -> LoadingNote()
            list.isEmpty() -> Note(nl("No open tasks", "बाँकी कार्य छैन", "कोई खुला कार्य नहीं"))
            else -> {
                // The format gives, for example, "3 Jun" for a task's due date.
                val fmt = SimpleDateFormat("d MMM", appLocale())
                // Due soonest first; Today has the rest.
                list.take(3).forEach { t ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(t.title, Modifier.weight(1f), color = Tokens.text, fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The due label is left out for a task with no dueAtMs.
                        t.dueAtMs?.let { Text(nl("Due ", "म्याद ", "देय ") + fmt.format(Date(it)).dig(), color = Tokens.text3, fontSize = 12.sp) }
                    }
                }
            }
        }
    }
}

@Composable
private fun LoansCard(st: HubState, router: Router) {
    HubCard(Icons.Filled.Payments, cardTitle("loans"), { router.openLoans() }) {
        val s = st.loans
        // The same flag is passed to every formatNpr call on this card.
        val ne = AppLanguage.lang == "ne"
        when {
            s == null -> LoadingNote()
            s.totals.isEmpty -> Note(nl("No loans recorded", "कुनै ऋण छैन", "कोई ऋण दर्ज नहीं"))
            else -> {
                // These totals come from the lent list only, as HubLoaders stores them.
                Note(nl("To receive ", "पाउनु ", "पाना ") + Money.formatNpr(s.totals.receivablePaisa, ne) +
                    nl(" · To pay ", " · तिर्नु ", " · चुकाना ") + Money.formatNpr(s.totals.payablePaisa, ne))
                // The next instalments due, soonest first.
                s.loans.take(3).forEach { l ->
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .clickable { router.openLoans(l.id) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(l.party.title, Modifier.weight(1f), color = Tokens.text, fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Every loan here has a nextDue, because HubLoaders filtered out those
                        // without one.
                        Text(Money.formatNpr(l.nextDue!!.amountPaisa, ne) + " · " + l.nextDue.dueOn.dig(), color = Tokens.text3, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun RecsCard(st: HubState, router: Router) {
    // A tap on the card frame opens Status, and each item in the scrolling row is drawn by
    // RecsPostItem.
    HubCard(Icons.Filled.AutoAwesome, cardTitle("recs"), { router.go(Screen.Status) }) {
        val list = st.recs
        when {
            list == null -> LoadingNote()
            list.isEmpty() -> Note(nl("Nothing new for you yet", "तपाईंका लागि अहिले केही नयाँ छैन", "आपके लिए अभी कुछ नया नहीं"))
            else -> Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                list.forEach { RecsPostItem(it, router) }
            }
        }
    }
}

@Composable
private fun MapCard(router: Router) {
    // This card reads no HubState, so it never shows a loading note.
    HubCard(Icons.Filled.Map, cardTitle("map"), { router.go(Screen.Map) }) {
        // A plain-language note about what the card is doing.
        Text(text = nl("Where you are, your speed and how you're moving", "तपाईं कहाँ हुनुहुन्छ, गति र हिँडाइ", "आप कहाँ हैं, आपकी गति और आप कैसे चल रहे हैं"), color = Tokens.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // A small note that the location stays on the device.
        Text(text = nl("Your location stays on this phone.", "तपाईंको स्थान यही फोनमा रहन्छ।", "आपका स्थान इसी फ़ोन पर रहता है।"), color = Tokens.text3, fontSize = 12.sp)
    }
}

/** A card in edit mode: its title, move up/down (past the neighbour shown, [up] / [down]) and hide/show. */
@Composable
private fun EditRow(id: String, up: String?, down: String?) {
    // A hidden card is dimmed to 0.45 alpha and gets a show icon in place of a hide icon.
    val hidden = id in HubLayout.hidden
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(Tokens.rCard).background(Tokens.bgSurface)
            .border(0.5.dp, Tokens.border, Tokens.rCard).padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(cardTitle(id), Modifier.weight(1f).alpha(if (hidden) 0.45f else 1f),
            color = Tokens.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // A move goes by the neighbour in the list shown ([up] / [down]), counted in the whole order.
        val order = HubLayout.order
        // The offset skips hidden cards. With order [today, meetings, tasks, map] and tasks
        // hidden, moving map up past meetings gives 1 - 3 = -2.
        IconButton(onClick = { up?.let { HubLayout.move(id, order.indexOf(it) - order.indexOf(id)) } }, enabled = up != null) {
            Icon(Icons.Filled.KeyboardArrowUp, nl("Move up", "माथि सार्नुहोस्", "ऊपर ले जाएं"))
        }
        IconButton(onClick = { down?.let { HubLayout.move(id, order.indexOf(it) - order.indexOf(id)) } }, enabled = down != null) {
            Icon(Icons.Filled.KeyboardArrowDown, nl("Move down", "तल सार्नुहोस्", "नीचे ले जाएं"))
        }
        // Toggling keeps the row in the edit list, since edit mode lists hidden cards too.
        IconButton(onClick = { HubLayout.toggle(id) }) {
            Icon(if (hidden) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                if (hidden) nl("Show", "देखाउनुहोस्", "दिखाएं") else nl("Hide", "लुकाउनुहोस्", "छिपाएं"),
                tint = if (hidden) Tokens.text3 else Tokens.primary)
        }
    }
}

/**
 * A bordered text pill that acts as a button, used for Reset and Done.
 */
@Composable
private fun Pill(label: String, color: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    Text(label, Modifier.clip(Tokens.rPill).border(0.5.dp, Tokens.border2, Tokens.rPill)
        .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}
