/*
 * Shows a workspace document's tasks as a filtered, sorted list or as a three-column board, lets
 * editors add tasks, and lets users move their own tasks forward. TasksBlock takes the task query
 * and a reload callback from the LocalWs context. It filters them by the configured scope and
 * sorts them by due time, with undated tasks last and newer tasks first among ties. It then
 * renders each task through TaskRow or an inline board card. Both views call the local advance,
 * which makes server decisions and patches the context, while AddTask creates tasks carrying this
 * document's marker and notifies the same context.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.ViewKanban
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.launch

private enum class Col { Todo, Doing, Done }

private fun colOf(t: WsTask): Col = when {
    t.done -> Col.Done
    t.status == "in_progress" -> Col.Doing
    else -> Col.Todo
}

/**
 * Task list / kanban board for a workspace document. Tasks added here carry a
 * `#doc:<id>` marker in their description, which the "doc" filter matches.
 * Stage advances go through WorkspaceApi.decideTask (accept, then complete).
 */
@Composable
fun TasksBlock(config: AddonConfig, onConfig: ((AddonConfig) -> Unit)?) {
    val ctx = LocalWs.current
    val p = paper()
    val scope = rememberCoroutineScope()
    val (q, reload) = ctx.tasks()
    // Keyed on config.view, so a new configured view resets the local choice, and a null view
    // starts as "list". Any value other than "list" renders the board, because the later when
    // treats everything else as board.
    var view by remember(config.view) { mutableStateOf(config.view ?: "list") }
    // Holds only the failure from the last stage advance; AddTask shows its own error separately.
    val err = remember { mutableStateOf<String?>(null) }
    // An absent filter, or any value other than "all" and "doc", behaves as "mine".
    val filter = config.filter ?: "mine"
    // This is the same string AddTask writes into new descriptions, and the "doc" filter finds it
    // with a plain substring test.
    val marker = "#doc:${ctx.docId}"
    // While the query has no data, this is empty, so the header count reads zero until the first
    // load lands.
    val mine = (q.data ?: emptyList()).filter {
        when (filter) {
            "all" -> true
            "doc" -> it.description.contains(marker)
            else -> it.assigneeId == ctx.me   // "mine"
        }
    }
    // the list view hides done tasks unless showDone is on; the board shows
    // them in its Done column
    val rows = (if (view == "board" || config.showDone == true) mine
    else mine.filter { !it.done })
        .sortedWith(compareBy<WsTask> { it.dueAtMs ?: Long.MAX_VALUE }
            .thenByDescending { it.createdAtMs })
    // Counted over the filtered set before the view and showDone rules apply, so the header number
    // does not change when switching between list and board.
    val openCount = mine.count { !it.done }

    // Updates the screen at once and persists the choice only when onConfig is non-null. Without
    // it, the choice lasts until config.view changes or the block leaves composition.
    fun setView(s: String) {
        view = s
        onConfig?.invoke(config.copy(view = s))
    }

    // Reaches the target column in at most two calls. A "pending" or "awaiting_info" task is
    // accepted first. If the target is Done and the task, as returned, is then "in_progress", it
    // is completed. A task already "in_progress" that is moved to Doing triggers no call, but the
    // change notification still fires.
    fun advance(task: WsTask, to: Col) {
        err.value = null
        scope.launch {
            try {
                // Reassigned to each server response, so the completion check sees the status
                // after accept rather than the status the caller passed in.
                var t = task
                if (to == Col.Doing || to == Col.Done) {
                    if (t.status == "pending" || t.status == "awaiting_info") {
                        // Each step is patched into the context as soon as it returns, so an
                        // accept stays applied even if the following complete throws.
                        t = WorkspaceApi.decideTask(t.id, "accept"); ctx.patchTask(t)
                    }
                }
                if (to == Col.Done && t.status == "in_progress") {
                    t = WorkspaceApi.decideTask(t.id, "complete"); ctx.patchTask(t)
                }
                ctx.tasksChanged()
            } catch (e: Exception) {
                err.value = wsErrorText(e, nl("Could not update that task.", "कार्य अद्यावधिक गर्न सकिएन।"))
                // Notified on failure as well, so a partly applied advance gets the same change
                // notification as a full one.
                ctx.tasksChanged()
            }
        }
    }

    AddonCard {
        // The subtitle joins the open count with a label for the active filter scope; the trailing
        // lambda supplies the list/board toggle.
        AddonHeader(
            Icons.Outlined.TaskAlt, "tasks",
            nl("Tasks", "कार्यहरू"),
            "${ctx.num(openCount)} " + nl("open", "बाँकी") + " · " + when (filter) {
                "all" -> nl("everything", "सबै")
                "doc" -> nl("tagged to this doc", "यो कागजातका")
                else -> nl("assigned to me", "मलाई तोकिएका")
            },
        ) {
            // list ↔ kanban toggle
            Row(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(p.surface2),
            ) {
                SegIcon(
                    view == "list",
                    Icons.Outlined.TaskAlt,
                    nl("List", "सूची"),
                    { setView("list") },
                )
                SegIcon(
                    view == "board",
                    Icons.Outlined.ViewKanban,
                    nl("Board", "बोर्ड"),
                    { setView("board") },
                )
            }
        }

        // The composer appears only for editors, and every task created there is assigned to the
        // current user.
        if (ctx.canEdit) AddTask(marker = marker)
        FormError(err.value)

        // Branch order matters. The error card shows only when no data has ever loaded, so after a
        // failed reload the previous tasks keep rendering. A first load in progress shows two
        // skeleton rows.
        when {
            q.error != null && q.data == null ->
                BlockError(nl("Could not load tasks.", "कार्यहरू लोड गर्न सकिएन।"), reload)
            q.data == null -> SkeletonRows(2)
            view == "list" -> {
                // With showDone off, an empty list can also mean every matching task is done.
                if (rows.isEmpty()) {
                    EmptyNote(
                        nl(
                            "No open tasks. Add one above, or ask DigiBot: " +
                                "remind me to pay rent on Friday.",
                            "कुनै बाँकी कार्य छैन। माथि थप्नुहोस्, वा DigiBot लाई " +
                                "भन्नुहोस्: remind me to pay rent on Friday.",
                        )
                    )
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Keying on the task id keeps each row's composition tied to its task when
                        // sorting reorders rows. A tap in the list always targets Done, so one tap
                        // on a pending task can accept and then complete it.
                        rows.forEach { t ->
                            key(t.id) { TaskRow(t) { advance(t, Col.Done) } }
                        }
                    }
                }
            }
            else -> Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The board always uses rows with done tasks included. Each column filters the
                // already-sorted list, so the due-date order holds within every column.
                Col.entries.forEach { col ->
                    val colTasks = rows.filter { colOf(it) == col }
                    Column(
                        Modifier
                            .width(220.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(p.surface2)
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                when (col) {
                                    Col.Todo -> nl("To do", "गर्नुपर्ने")
                                    Col.Doing -> nl("In progress", "चलिरहेको")
                                    Col.Done -> nl("Done", "सकियो")
                                },
                                color = p.ink2,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f),
                            )
                            // The per-column count is formatted through ctx.num, the same as the
                            // header count.
                            Text(
                                ctx.num(colTasks.size),
                                color = p.ink3,
                                fontSize = 12.sp,
                            )
                        }
                        // An empty column shows a dash so it keeps its header and width.
                        if (colTasks.isEmpty()) {
                            Text("—", color = p.ink3, fontSize = 12.sp)
                        }
                        colTasks.forEach { t ->
                            key(t.id) {
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(p.surface)
                                        .border(0.5.dp, p.border, RoundedCornerShape(10.dp))
                                        .padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text(
                                        t.title,
                                        color = if (col == Col.Done) p.ink3 else p.ink,
                                        fontSize = 14.sp,
                                        textDecoration =
                                            if (col == Col.Done) TextDecoration.LineThrough else null,
                                    )
                                    // The chip appears only when a due time exists; passing the
                                    // Done state suppresses overdue styling for finished tasks.
                                    t.dueAtMs?.let { Due(it, col == Col.Done) }
                                    // advance the stage — only this user's own tasks
                                    if (col != Col.Done && t.assigneeId == ctx.me &&
                                        ctx.canEdit
                                    ) {
                                        Row(
                                            Modifier
                                                .clip(RoundedCornerShape(8.dp))
                                                .clickable {
                                                    advance(
                                                        t,
                                                        if (col == Col.Todo) Col.Doing
                                                        else Col.Done,
                                                    )
                                                }
                                                .padding(horizontal = 4.dp, vertical = 2.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Text(
                                                if (col == Col.Todo) nl("Start", "सुरु")
                                                else nl("Done", "सकियो"),
                                                color = p.green,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                            Spacer(Modifier.width(2.dp))
                                            Icon(
                                                Icons.AutoMirrored.Outlined.ArrowForward,
                                                null,
                                                modifier = Modifier.size(14.dp),
                                                tint = p.green,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One segment of a two-button toggle. The selected segment gets the surface background and a green
 * icon, and the label becomes the icon's content description.
 */
@Composable
internal fun SegIcon(selected: Boolean, icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = paper()
    Box(
        Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) p.surface else p.surface2)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(18.dp), tint = if (selected) p.green else p.ink3)
    }
}

/**
 * A list row with a check circle, title, optional in-progress badge and due chip. onToggle fires
 * only from the circle, and only when canToggle holds.
 */
@Composable
private fun TaskRow(t: WsTask, onToggle: () -> Unit) {
    val ctx = LocalWs.current
    val p = paper()
    val mineTask = t.assigneeId == ctx.me
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // one-tap complete for the caller's own open task
        val canToggle = !t.done && mineTask && ctx.canEdit
        // With clickable disabled, the circle still shows state but ignores taps for done tasks,
        // other users' tasks or read-only viewers.
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(if (t.done) p.green else p.surface)
                .border(1.5.dp, if (t.done) p.green else p.ink3, CircleShape)
                .clickable(enabled = canToggle, onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            // The tick appears only on done tasks, drawn in onGreen over the green fill.
            if (t.done) Icon(
                Icons.Outlined.Check,
                null,
                modifier = Modifier.size(14.dp),
                tint = p.onGreen,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            t.title,
            color = if (t.done) p.ink3 else p.ink,
            fontSize = 14.sp,
            textDecoration = if (t.done) TextDecoration.LineThrough else null,
            modifier = Modifier.weight(1f),
        )
        // The badge marks only open in-progress tasks; a done task shows none whatever its status
        // says.
        if (t.status == "in_progress" && !t.done) {
            Text(
                nl("in progress", "चलिरहेको"),
                color = p.ink2,
                fontSize = 10.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(p.surface2)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            )
            Spacer(Modifier.width(6.dp))
        }
        t.dueAtMs?.let { Due(it, t.done) }
    }
}

/**
 * A task counts as overdue when it is not done and its due instant is earlier than the device
 * clock at composition time. For example, a task due at 09:00 and viewed at 10:00 is drawn in the
 * danger colours. The check reruns only on recomposition.
 */
@Composable
private fun Due(ms: Long, done: Boolean) {
    val p = paper()
    // Done tasks never count as overdue, however far past their due time they are.
    val overdue = !done && ms < System.currentTimeMillis()
    Row(
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (overdue) p.dangerTint else p.surface2)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Event, null, modifier = Modifier.size(12.dp), tint = if (overdue) p.danger else p.ink3)
        Spacer(Modifier.width(3.dp))
        Text(
            dueLabel(ms),
            color = if (overdue) p.danger else p.ink3,
            fontSize = 11.sp,
            fontWeight = if (overdue) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Holds its own title, due date, busy and error state, so a failed add does not touch the
 * block-level error in TasksBlock.
 */
@Composable
private fun AddTask(marker: String) {
    val ctx = LocalWs.current
    val p = paper()
    val scope = rememberCoroutineScope()
    val (title, setTitle) = remember { mutableStateOf("") }
    val (due, setDue) = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }

    // Returns early on a blank trimmed title or while a request is in flight. That guard covers
    // both the keyboard Done action and the Add button.
    fun submit() {
        val t = title.trim()
        if (t.isEmpty() || busy.value) return
        // Busy is set before the coroutine starts, so a second tap in the same frame is already
        // rejected.
        busy.value = true; err.value = null
        scope.launch {
            try {
                // The #doc marker on its own line lets the "doc" filter find
                // this document's tasks.
                val created = WorkspaceApi.createTask(
                    title = t,
                    description = "Added from a workspace document\n$marker",
                    assigneeId = ctx.me,
                    dueAtMs = due?.let { dueMsAtNine(it) },
                )
                // The new task is handed to the context before the change notification. The fields
                // are cleared only after success, so a failed add keeps the typed title and date
                // for a retry.
                ctx.taskAdded(created)
                ctx.tasksChanged()
                setTitle(""); setDue(null)
            } catch (e: Exception) {
                // Only the error is set on failure; the finally block still clears busy, so the
                // form becomes usable again.
                err.value = wsErrorText(e, nl("Could not add the task.", "कार्य थप्न सकिएन।"))
            } finally { busy.value = false }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every edit, including a paste, is cut to 200 characters before it reaches state.
        OutlinedTextField(
            value = title,
            onValueChange = { setTitle(it.take(200)) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(nl("Add a task…", "कार्य थप्नुहोस्…")) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = wsFieldColors(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Passing setDue directly lets the clear action reset the date to null, which sends no
            // due time.
            DateField(due, nl("Due date", "म्याद"), setDue, clearable = true)
            Spacer(Modifier.weight(1f))
            // The enabled rule mirrors submit's guard, so the button is disabled for
            // whitespace-only titles and during a pending add.
            PrimaryButton(
                nl("Add", "थप्नुहोस्"),
                onClick = { submit() },
                enabled = !busy.value && title.isNotBlank(),
            )
        }
        FormError(err.value)
    }
}
