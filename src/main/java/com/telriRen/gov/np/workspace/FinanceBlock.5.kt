package com.telriRen.gov.np.workspace

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

// One ledger entry: tap or swipe right to edit, swipe left to delete.
@Composable
private fun EntryRow(entry: Entry) {
    val ctx = LocalWs.current
    val p = paper()
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val cat = Categories.of(entry.category)

    @Composable
    fun Content() {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(p.surface)
                .clickable(enabled = ctx.canEdit && !entry.pending) { editing = true }.padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.width(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Reads a year-month-day string: the characters after the eighth are the day of
                // month. Anything unparsable shows as 0 rather than failing.
                val day = entry.occurredOn.drop(8).toIntOrNull() ?: 0
                Text(ctx.num(day), color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The first seven characters are the year-month part passed to the month label.
                Text(Stats.monthShort(entry.occurredOn.take(7)), color = p.ink3, fontSize = 10.sp)
            }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // An empty note falls back to the category label; the delete prompt uses the same
                // fallback.
                Text(entry.note.ifEmpty { ctx.catLabel(entry.category) }, color = p.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Swatch(cat.color, 7.dp); Spacer(Modifier.width(4.dp))
                    Text(ctx.catLabel(entry.category), color = p.ink3, fontSize = 11.sp)
                    // Only an exact "bot" source gets the DigiBot marker.
                    if (entry.source == "bot") {
                        Spacer(Modifier.width(6.dp))
                        Icon(WsIcons.bot, null, Modifier.size(11.dp), tint = p.green); Spacer(Modifier.width(2.dp))
                        Text("DigiBot", color = p.green, fontSize = 11.sp)
                    }
                    if (entry.pending) {
                        Spacer(Modifier.width(6.dp)); Text(nl("saving…", "सुरक्षित गर्दै…"), color = p.ink3, fontSize = 11.sp)
                    }
                }
            }
            // Only "income" is green; every other kind uses the normal ink colour.
            Text(ctx.money(entry.amountPaisa), color = if (entry.kind == "income") p.green else p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    // Read-only or still saving: plain row, no swipe actions and no dialogs.
    if (!ctx.canEdit || entry.pending) { Content(); return }
    else {
        // Returning false leaves the row in place, so a swipe only opens the edit dialog or the
        // delete prompt. The entry is removed only through the confirm button below.
        val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = { v ->
            when (v) {
                SwipeToDismissBoxValue.StartToEnd -> editing = true
                SwipeToDismissBoxValue.EndToStart -> confirmDelete = true
                else -> {}
            }
            false  // never actually dismiss; the dialogs handle it
        })
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = {
                val dir = dismissState.dismissDirection
                val bg by animateColorAsState(when (dir) {
                    SwipeToDismissBoxValue.StartToEnd -> p.green
                    SwipeToDismissBoxValue.EndToStart -> p.danger
                    else -> p.surface2
                }, label = "swipe")
                Row(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(bg).padding(horizontal = 18.dp),
                    horizontalArrangement = if (dir == SwipeToDismissBoxValue.StartToEnd) Arrangement.Start else Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically) {
                    if (dir == SwipeToDismissBoxValue.StartToEnd) Icon(Icons.Outlined.Edit, nl("Edit", "सम्पादन"), tint = Color.White)
                    if (dir == SwipeToDismissBoxValue.EndToStart) Icon(Icons.Outlined.Delete, nl("Delete", "मेटाउनुहोस्"), tint = Color.White)
                }
            }) { Content() }
    }

    if (editing) EditEntryDialog(entry) { editing = false }
    if (confirmDelete) AlertDialog(onDismissRequest = { confirmDelete = false },
        confirmButton = { TextButton(onClick = { confirmDelete = false; delete(ctx, entry, scope) }) { Text("हटाउँ", color = p.danger) } },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("रद्द") } },
        title = { Text(nl("Delete this entry?", "यो प्रविष्टि मेटाउने?")) },
        text = { Text("${ctx.money(entry.amountPaisa)} · ${entry.note.ifEmpty { ctx.catLabel(entry.category) }}") })
}
