/*
 * Builds the Today view by merging four sources into one scrolling list: meetings and tasks
 * fetched over the API, and reminders and notes collected from NotesRepo. A first effect starts
 * the notes cache for the current user. A second effect refetches meetings and tasks whenever the
 * user or the reload counter changes. Each recomposition filters and sorts the results against the
 * current time and the end of today, then passes them to the section composables. The small
 * helpers at the end supply the shared tile, muted text, greeting and progress bar.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.notes.NoteState
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.notes.Reminder
import com.telriRen.gov.np.ui.components.GlobalTopBar
import com.telriRen.gov.np.ui.components.TopAction
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Calendar

/**
 * Today — one glance at meetings, reminders and assigned tasks before
 * anything else is opened. Pure client-side aggregation:
 *
 *  - Meetings: `Api.meetings(viewer, true)`.
 *  - Reminders: `NotesRepo.reminders` (pending, due today or overdue).
 *  - Tasks: `GET /v1/tasks` filtered to the viewer's open assignments.
 *  - Open checklist items: unchecked `[ ]` lines merged across local notes.
 */
@Composable
fun TodayScreen(router: Router) {
    val c = paper()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keep the offline notes cache fresh on entry.
    LaunchedEffect(router.userId) {
        // init runs before syncNow so the sync works against this user's repository, and both run
        // again when userId changes.
        NotesRepo.init(context, router.userId)
        NotesRepo.syncNow()
    }

    val notes by NotesRepo.notes.collectAsState()
    val reminders by NotesRepo.reminders.collectAsState()
    // Null means the first fetch has not finished yet. A failed fetch stores an empty list, so a
    // failure and "nothing scheduled" look the same to the sections below.
    val meetingsState = remember { mutableStateOf<List<Api.Meeting>?>(null) }
    val tasksState = remember { mutableStateOf<List<JSONObject>?>(null) }
    // The Refresh action increments this counter. Because the counter is a key of the fetch
    // effect, each increment cancels and restarts that fetch.
    val reloadKeyState = remember { mutableIntStateOf(0) }
    var meetings by meetingsState
    var tasks by tasksState
    var reloadKey by reloadKeyState

    // Meetings and tasks load one after the other in this coroutine, and each is wrapped in its
    // own runCatching, so a failure in one leaves the other intact.
    LaunchedEffect(router.userId, reloadKey) {
        meetings = runCatching { Api.meetings(router.userId, true) }
            .getOrDefault(emptyList())
        tasks = runCatching {
            val res = Api.rawJson(
                "GET",
                "/v1/tasks?user_id=" + URLEncoder.encode(router.userId, "UTF-8"),
            )
            val arr = JSONArray(res)
            // optJSONObject returns null for any array element that is not an object, so such
            // elements are skipped rather than aborting the whole list.
            buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(it) } }
        }.getOrDefault(emptyList())
    }

    // Computed only once for the life of this composition: 23:59:59 of the day the screen was
    // first shown.
    val endOfDay = remember {
        Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59)
        }.timeInMillis
    }
    val now = System.currentTimeMillis()
    // Keeps meetings still running or upcoming today. For example, a meeting at 10:00 lasting 30
    // minutes has end 10:30; at 10:20 it is kept, and at 10:31 it is dropped.
    val todaysMeetings = (meetings ?: emptyList())
        .filter { m ->
            val end = m.start_ts_ms + m.duration_min * 60_000L
            // Not yet over, and starting no later than the end of today
            end >= now && m.start_ts_ms <= endOfDay
        }
        .sortedBy { it.start_ts_ms }
    // Only an upper bound is applied, so overdue pending reminders from earlier days are kept
    // alongside today's.
    val dueReminders = reminders.filter { it.status == "pending" && it.effectiveDue <= endOfDay }
        .sortedBy { it.effectiveDue }
    // Keeps only tasks assigned to the viewer in one of three open statuses. Sorting is by due
    // time: a missing or non-positive due_at_ms becomes Long.MAX_VALUE, so a task with due 0 sorts
    // after every dated task. Ties are broken by created_at_ms.
    val myTasks = (tasks ?: emptyList())
        .filter { it.optString("assignee_id") == router.userId &&
            it.optString("status") in setOf("pending", "in_progress", "awaiting_info") }
        .sortedWith(compareBy({ val d = it.optLong("due_at_ms", Long.MAX_VALUE); if (d <= 0) Long.MAX_VALUE else d },
            { it.optLong("created_at_ms") }))
    // Each unchecked, non-blank checklist line is paired with the note it came from, following the
    // order of notes. At most 12 pairs are kept across all notes combined.
    val openItems = notes.filter { it.state == NoteState.Ok }
        .flatMap { n -> Markdown.parse(n.body)
            .filter { it.type == Markdown.Type.Check && !it.checked && it.text.isNotBlank() }
            .map { n to it } }
        .take(12)
    val pinned = notes.filter { it.pinned && it.state == NoteState.Ok }.take(6)

    PaperTheme(c) {
        Column(
            Modifier.fillMaxSize().background(c.bg).statusBarsPadding().navigationBarsPadding(),
        ) {
            GlobalTopBar(
                title = "Today",
                onBack = { router.go(router.notesReturn.takeIf { it != Screen.Today } ?: Screen.Home) },
                overflow = listOf(TopAction(Icons.Filled.Refresh, "Refresh") {
                    // Refresh restarts the API fetch through reloadKey and also resyncs notes.
                    // Sync errors are swallowed.
                    reloadKey++
                    scope.launch { runCatching { NotesRepo.syncNow() } }
                }, TopAction(NotesIcons.notes, "All notes") { router.openNotes() }),
            )

            LazyColumn(
                contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                item { TodayHeader(now, c, router) }
                item { MeetingsSection(c, todaysMeetings, meetingsState, router) }
                item { RemindersItem(c, dueReminders, router, now, scope) }
                // The section receives the mutable holders tasksState and reloadKeyState
                // themselves, not snapshots, so its writes go back to this screen's state.
                item { with(TasksSection(c, myTasks, tasksState, now, scope, reloadKeyState)) { invoke() } }
                // The open-items and pinned sections are added only when non-empty. Meetings,
                // reminders and tasks always get a row.
                if (openItems.isNotEmpty()) item { with(OpenItemsSection(c, openItems, scope, router)) { invoke() } }
                if (pinned.isNotEmpty()) item { with(PinnedSection(c, pinned, router)) { invoke() } }

                item { Spacer(Modifier.height(12.dp)) }
            }
        }
    }
}

/**
 * The caller's modifier is applied before clip and background, so sizing set by the caller (for
 * example a weight) decides the tile's bounds.
 */
@Composable
internal fun QuickAction(c: PaperColors, icon: ImageVector,
                        label: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(c.surface)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = c.green)
        Spacer(Modifier.height(4.dp))
        Text(label, color = c.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable internal fun Quiet(c: PaperColors, text: String) {
    Text(text, color = c.ink3, fontSize = 14.sp,
        modifier = Modifier.padding(horizontal = 2.dp, vertical = 4.dp))
}

/**
 * Boundaries are checked in order. Hours 0 through 11 give the morning text, 12 through 16 the
 * afternoon text (16:59 gives h = 16), and 17 onward the evening text.
 */
internal fun greeting(): String {
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when {
        h < 12 -> "Good morning. Here's your day."
        h < 17 -> "Good afternoon. Here's the rest of your day."
        else -> "Good evening. Here's what's left for today."
    }
}

@Composable
internal fun Loading(c: PaperColors) {
    // No progress value is passed, so the bar is indeterminate.
    androidx.compose.material3.LinearProgressIndicator(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = c.green, trackColor = c.surface2,
    )
}
