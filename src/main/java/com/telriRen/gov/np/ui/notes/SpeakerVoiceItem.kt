/*
 * Renders the "Voices" list for a recording result, with one tappable row per speaker showing a
 * color dot, a display name, how many segments that speaker has and an edit icon. Display names
 * are read from nameOf, a snapshot map, so changing it recomposes the rows.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.notes.record.RecordingsApi
import com.telriRen.gov.np.ui.theme.PaperColors

// Tapping a voice row picks that speaker for naming.
@Composable
internal fun LazyItemScope.SpeakerVoiceItem(
    c: PaperColors,
    r: RecordingsApi.Result,
    pickSpeaker: MutableState<String?>,
    speakerIdx: Map<String, Int>,
    nameOf: SnapshotStateMap<String, String>,
) {
        SectionLabel(c, "Voices"); Spacer(Modifier.height(6.dp))
        // Rows follow the order of r.speakers, and any repeated id would give a repeated row.
        r.speakers.forEach { s ->
            val turns = r.segments.count { it.speaker == s }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .clickable { pickSpeaker.value = s }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(12.dp).clip(CircleShape)
                        .background(SPEAKER_COLORS[(speakerIdx[s] ?: 0) % SPEAKER_COLORS.size])
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    nameOf[s] ?: s, color = c.ink, fontSize = 15.sp,
                    fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f),
                )
                Text("$turns turns", color = c.ink3, fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                Icon(
                    Icons.Outlined.Edit, contentDescription = "Name this voice",
                    tint = c.ink3, modifier = Modifier.size(16.dp),
                )
            }
        }
    }
