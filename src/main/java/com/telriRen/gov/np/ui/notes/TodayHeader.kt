/*
 * Draws the top of the Today list: a large serif date built from now, a greeting line, and a row
 * of three equal-width quick actions that navigate through the router. Two of the actions first
 * record Screen.Today as the notes return target; Calendar navigates without touching it.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun LazyItemScope.TodayHeader(now: Long, c: PaperColors, router: Router) {
    Text(
        NotesFormat.longDate(now),
        color = c.ink,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
    )
    Text(greeting(), color = c.ink2, fontSize = 14.sp)
    Spacer(Modifier.height(10.dp))
    // Each action gets weight 1f, so the three share the row width equally after the two 8dp gaps.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        QuickAction(c, Icons.Outlined.EditNote, "Note", Modifier.weight(1f)) {
            // Assigned before openNote, so the return target is already in place when navigation
            // happens.
            router.notesReturn = Screen.Today
            router.openNote("")
        }
        QuickAction(c, Icons.Outlined.Mic, "Record", Modifier.weight(1f)) {
            router.notesReturn = Screen.Today
            router.go(Screen.Recorder)
        }
        QuickAction(c, Icons.Outlined.CalendarMonth, "Calendar", Modifier.weight(1f)) {
            // Leaves notesReturn as it was, whatever an earlier action set it to.
            router.go(Screen.Calendar)
        }
    }
}
