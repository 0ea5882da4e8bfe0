/*
 * Renders the "Tasks for you" block inside a lazy list item from task JSON objects. While the
 * shared tasks state is still null it shows a loading state. When the already-filtered myTasks
 * list is empty it shows a quiet message. Otherwise it shows a card of task rows, each with a
 * title, a meta line and a square button that launches completeTask in the supplied scope with the
 * refresh counter.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * myTasks supplies the rows, while tasks is only tested for null, so loading and content can come
 * from different lists; now is compared against due_at_ms as a millisecond time.
 */
internal class TasksSection(
    private val colors: PaperColors,
    private val myTasks: List<JSONObject>,
    private val tasks: MutableState<List<JSONObject>?>,
    private val now: Long,
    private val scope: CoroutineScope,
    private val refresh: MutableIntState,
) {
    /**
     * Declared as an operator on LazyItemScope so a caller inside an item block can invoke the
     * instance like a function.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionLabel(colors, "Tasks for you")
        Spacer(Modifier.height(6.dp))
        // The null check comes first, so during loading an empty myTasks shows Loading rather than
        // "No open tasks".
        when {
            tasks.value == null -> Loading(colors)
            myTasks.isEmpty() -> Quiet(colors, "No open tasks")
            else -> PaperCard(colors) {
                // At most eight tasks are drawn, and dividers go only between rows, never above
                // the first.
                myTasks.take(8).forEachIndexed { i, t ->
                    if (i > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = colors.border)
                    // A missing due time reads as 0, which drops the Due entry and never marks the
                    // row overdue.
                    val due = t.optLong("due_at_ms", 0L)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.TaskAlt, null, tint = colors.green, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(t.optString("title"), color = colors.ink, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // Absent parts are dropped, so priority "high" with progress 40 and no
                            // due time gives "high · 40%"; other priorities and zero progress are
                            // omitted.
                            val meta = listOfNotNull(
                                if (due > 0) "Due " + NotesFormat.whenShort(due) else null,
                                t.optString("priority").takeIf { it == "high" || it == "urgent" },
                                t.optInt("progress_pct").takeIf { it > 0 }?.let { "$it%" },
                            )
                            // A due time after 0 but before now turns the meta line
                            // danger-coloured, e.g. due 500 with now 1000.
                            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = if (due in 1 until now) colors.danger else colors.ink3, fontSize = 12.sp)
                        }
                        // Completes the task; refresh is bumped only after the call returns, so
                        // the reload sees it.
                        IconButton(onClick = { scope.launch { completeTask(t, refresh) } }) {
                            // The empty outlined square is the button's only content, drawn as an
                            // unchecked box.
                            Box(Modifier.size(20.dp).border(1.5.dp, colors.green, RoundedCornerShape(5.dp)))
                        }
                    }
                }
            }
        }
    }
}
