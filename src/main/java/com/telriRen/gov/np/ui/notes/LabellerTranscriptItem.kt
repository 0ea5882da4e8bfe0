/*
 * Adds one lazy-list item with the transcript controls: a note on transcription quality, an
 * optional live-transcript checkbox, language chips with a re-transcribe chip, and any error text.
 * It keeps no state of its own, writing straight into the caller's useLive, reLangs and rePrimary
 * holders and handing the chosen primary and set to SpeakerFlow.retranscribe.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.ui.theme.PaperColors

internal fun LazyListScope.labellerTranscriptSection(
    c: PaperColors,
    liveLines: List<RecorderState.Line>,
    useLive: MutableState<Boolean>,
    reLeft: State<Int>,
    rePrimary: MutableState<String>,
    reLangs: MutableState<Set<String>>,
    reErr: State<String?>,
) {
    item {
        SectionLabel(c, "Transcript")
        Text(
            "Server text is machine transcription; Nepali and Hindi quality is modest.",
            color = c.ink3, fontSize = 12.sp,
        )
        // Offered only when the phone kept live lines; these carry no speaker names.
        if (liveLines.isNotEmpty()) {
            // The whole row is clickable, so tapping the label text also flips useLive, just like
            // the checkbox.
            Row(
                Modifier
                    .clickable { useLive.value = !useLive.value },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = useLive.value,
                    onCheckedChange = { useLive.value = it },
                    colors = CheckboxDefaults.colors(checkedColor = c.green),
                )
                Text(
                    "Save my phone's live transcript instead (no speaker names)",
                    color = c.ink, fontSize = 13.sp,
                )
            }
        }
        // Re-transcribe in the ticked languages, shown only while tries remain.
        if (reLeft.value > 0) {
          Spacer(Modifier.height(6.dp))
          // reLeft is only read here, so both the count shown and whether this block appears
          // follow the caller's value.
          Text("Wrong language? Re-transcribe (${reLeft.value} left):",
              color = c.ink2, fontSize = 13.sp)
          Row(
              Modifier.horizontalScroll(rememberScrollState()),
              horizontalArrangement = Arrangement.spacedBy(6.dp),
              verticalAlignment = Alignment.Top,
          ) {
              // Each pair is a language code and the name shown on its chip, and the chip whose
              // code matches rePrimary gets a (main) suffix.
              listOf("en" to "English", "ne" to "नेपाली", "hi" to "हिन्दी")
                  .forEach { (code, name) ->
                      val label = if (code == rePrimary.value) "$name (main)" else name
                      PaperChip(c, label, code in reLangs.value,
                          onClick = {
                              // Toggle the code, never leaving the set empty, and move the
                              // primary to this code when the old primary is no longer ticked.
                              reLangs.value = if (code in reLangs.value && reLangs.value.size > 1) {
                                  // Example: with {en, ne} ticked, tapping ne gives {en}, while
                                  // with only {en} ticked, tapping en keeps {en} because the size
                                  // check fails and adding en changes nothing.
                                  reLangs.value - code
                              } else reLangs.value + code
                              if (code in reLangs.value
                                  && rePrimary.value !in reLangs.value
                              ) {
                                  // Example: primary ne with {en} ticked, tapping hi gives {en,
                                  // hi} and makes hi the primary, but unticking the primary itself
                                  // leaves rePrimary on an unticked code, which the Re-transcribe
                                  // fallback covers.
                                  rePrimary.value = code
                              }
                          })
                  }
              PaperChip(c, "Re-transcribe", selected = false,
                  leading = Icons.Outlined.Refresh,
                  onClick = {
                      // Fall back to the first ticked code if the primary is not ticked.
                      if (rePrimary.value !in reLangs.value) {
                          // first() has a code to return here because the toggle never empties
                          // reLangs, provided the caller starts it non-empty.
                          rePrimary.value = reLangs.value.first()
                      }
                      SpeakerFlow.retranscribe(rePrimary.value, reLangs.value)
                  })
          }
        }
        // The error text is shown whenever reErr is non-null, even when no re-transcribe tries
        // remain.
        reErr.value?.let { Text(it, color = c.danger, fontSize = 12.sp) }
    }
}
