/*
 * Shows the meeting's attendees as sideways-scrolling chips inside a lazy list item, with a text
 * field and add button for new names. The caller owns both states: attendees is a snapshot list
 * and newName holds the draft text, so any change here recomposes whatever else reads them.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

// ── Labeller — people in the room + naming speakers in place ────────

@Composable
internal fun LazyItemScope.LabellerItemContent(
    c: PaperColors,
    attendees: SnapshotStateList<String>,
    newName: MutableState<String>,
) {
        run {
            SectionLabel(c, "People in the room")
            Spacer(Modifier.height(6.dp))
            // The horizontal scroll keeps the chips on one line, so a long list scrolls sideways
            // instead of wrapping.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The add button below skips names already in the list, so removing by value drops
                // just that one entry.
                attendees.forEach { n ->
                    // Tapping a chip removes that person from the room.
                    PaperChip(
                        c,
                        label = n,
                        leading = Icons.Outlined.Person,
                    ) { attendees.remove(n) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                var nm = newName.value
                // Input is cut to 60 characters, so pasting 80 characters keeps the first 60.
                // Weight 1 lets the field fill the row beside the button.
                OutlinedTextField(
                    value = nm,
                    onValueChange = { newName.value = it.take(60) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Add a person…") },
                    singleLine = true,
                )
                // The name is trimmed before checking, so " Ana " is stored as "Ana". The check is
                // case-sensitive, so "ana" and "Ana" are both added. The field is cleared even
                // when the name is blank or a duplicate.
                IconButton(onClick = {
                    val n = newName.value.trim()
                    if (n.isNotEmpty() && !attendees.contains(n)) attendees.add(n)
                    newName.value = ""
                }) {
                    Icon(Icons.Filled.Add, "Add person", tint = c.green)
                }
            }
            Text(
                "Tap a voice below to name it. Giving two voices the same name merges them.",
                color = c.ink3, fontSize = 12.sp,
            )
        }
    }
