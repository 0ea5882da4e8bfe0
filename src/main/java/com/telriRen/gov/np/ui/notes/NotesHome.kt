/*
 * Two Compose pieces driven by a shared Router: a bottom prompt offering to take notes after a
 * call or meeting, and a pair of Home cards leading to notes and to today's reminders. The prompt
 * reads router.postSession and shows only while that offer is set and the current screen is none
 * of Call, Meeting, NoteEdit or Recorder. Accepting it moves the offer into router.noteSeed,
 * records the return screen in router.notesReturn, then opens a note with an empty argument. The
 * strip derives its counts from the NotesRepo reminders and notes flows and recomposes whenever
 * either emits.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.ui.theme.paper

import kotlinx.coroutines.delay

/** Prompt to take notes after a call or meeting, seeded with its context. Auto-
 *  dismisses after ~20 s if ignored. */
@Composable
fun PostSessionPrompt(router: Router, modifier: Modifier = Modifier) {
    val offer = router.postSession
    // On the four excluded screens the offer is hidden but kept, so the prompt appears once the
    // user leaves them, though the 20-second timer keeps running meanwhile.
    val visible = offer != null
            && router.screen !in setOf(Screen.Call, Screen.Meeting, Screen.NoteEdit, Screen.Recorder)

    // Keyed on the offer, so a new or cleared offer cancels the running timer and starts over.
    LaunchedEffect(offer) {
        if (offer != null) {
            delay(20_000)
            // Clears only if the offer is still the same one, so a newer offer set during the wait
            // is left alone.
            if (router.postSession == offer) router.postSession = null
        }
    }

    val ink = paper()
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically { it },
        exit = slideOutVertically { it },
    ) {
        // During the slide-out after a dismissal, the offer is already null, so the content
        // returns early and nothing is drawn.
        offer ?: return@AnimatedVisibility
        Row(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(12.dp)
                .fillMaxWidth()
                .shadow(8.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(ink.surface)
                .border(0.5.dp, ink.border, RoundedCornerShape(16.dp))
                .padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.EditNote, null, tint = ink.green)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Any kind other than "call" gets the meeting wording.
                Text(
                    if (offer.kind == "call") "Notes from your call?" else "Notes from the meeting?",
                    color = ink.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    offer.title, color = ink.ink3, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The prompt is cleared first so it hides, and notesReturn is set before openNote is
            // called so it holds the screen the prompt was shown over.
            TextButton(onClick = {
                router.postSession = null
                router.noteSeed = offer
                router.notesReturn = router.screen
                router.openNote("")
            }) { Text("Take notes", color = ink.green, fontWeight = FontWeight.SemiBold) }
            // Dismissing only clears the offer; nothing is seeded and no navigation happens.
            IconButton(onClick = { router.postSession = null }) {
                Icon(Icons.Filled.Close, "Dismiss", tint = ink.ink3)
            }
        }
    }
}

// MARK: - Home strip

/** Two entry cards on Home: your notes (with open tasks) and your day. */
@Composable
fun NotesHomeStrip(router: Router) {
    val ink = paper()
    val reminders by NotesRepo.reminders.collectAsState()
    val notes by NotesRepo.notes.collectAsState()
    // Counts reminders whose status is exactly "pending" and whose effectiveDue
    // NotesFormat.isToday accepts; three pending today plus one done or one pending tomorrow gives
    // 3.
    val pendingToday = reminders.count {
        it.status == "pending" && NotesFormat.isToday(it.effectiveDue)
    }
    // Total of openChecks over all notes; when it is 0 the card shows "Encrypted" instead of a
    // count.
    val openChecks = notes.sumOf { it.openChecks }

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(ink.surface)
                .border(0.5.dp, ink.border, RoundedCornerShape(12.dp))
                .clickable { router.openNotes() }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(NotesIcons.notes, null, Modifier.size(20.dp), tint = ink.green)
            Spacer(Modifier.width(8.dp))
            Column {
                Text("Notes", color = ink.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (openChecks > 0) "$openChecks to do" else "Encrypted",
                    color = ink.ink3, fontSize = 11.sp,
                )
            }
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(ink.surface)
                .border(0.5.dp, ink.border, RoundedCornerShape(12.dp))
                .clickable {
                    // Unlike the prompt, this fixes the return screen to Home rather than reading
                    // the current screen.
                    router.notesReturn = Screen.Home
                    router.go(Screen.Today)
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The alarm icon replaces the day icon as soon as at least one reminder is pending
            // today.
            Icon(
                if (pendingToday > 0) Icons.Outlined.Alarm else NotesIcons.today,
                null, Modifier.size(20.dp), tint = ink.green,
            )
            Spacer(Modifier.width(8.dp))
            Column {
                Text("Today", color = ink.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Singular only for exactly one, so 1 reads "1 reminder" and 2 reads "2
                // reminders"; 0 falls back to "Your day".
                Text(
                    if (pendingToday > 0) "$pendingToday reminder${if (pendingToday == 1) "" else "s"}"
                    else "Your day",
                    color = ink.ink3, fontSize = 11.sp,
                )
            }
        }
    }
}
