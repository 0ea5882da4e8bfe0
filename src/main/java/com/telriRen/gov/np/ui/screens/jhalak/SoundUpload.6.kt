package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Mood tag picker: toggles entries of [moods], allowing at most five selections. */
@Composable
fun MoodChips(moods: MutableList<String>) {
    Text("Moods (up to 5)", color = Jx.onDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Chips follow SOUND_MOODS order. Entries in moods that are not in that list get no chip
        // and cannot be removed here, but they still count toward the five.
        JhalakApi.SOUND_MOODS.forEach { mood ->
            val selectedMood = mood in moods
            // selectedMood is read at composition, so onClick acts on the state shown when the
            // chip was drawn.
            FilterChip(
                selected = selectedMood,
                onClick = {
                    if (selectedMood) moods -= mood
                    else if (moods.size < 5) moods += mood
                },
                label = { Text(mood) },
                enabled = selectedMood || moods.size < 5,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Jx.darkCard,
                    labelColor = Jx.onDark,
                    disabledContainerColor = Jx.darkCard,
                    disabledLabelColor = Jx.onDark2.copy(alpha = 0.5f),
                    selectedContainerColor = Jx.accent.copy(alpha = 0.22f),
                    selectedLabelColor = Jx.accent,
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = selectedMood || moods.size < 5,
                    selected = selectedMood,
                    borderColor = Jx.darkLine,
                    selectedBorderColor = Jx.accent,
                ),
            )
        }
    }
}

@Composable
fun VisOption(title: String, body: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple is rounded. Padding comes after so the padded area
    // is still tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The whole row and the button share onClick, so a tap anywhere selects.
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = Jx.accent,
                unselectedColor = Jx.onDark2,
            ),
        )
        // The row aligns to the top, so this offset brings the title level with the radio button.
        Column(modifier = Modifier.weight(1f).padding(top = 12.dp)) {
            Text(title, color = Jx.onDark, fontSize = 14.sp)
            Text(body, color = Jx.onDark2, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}
