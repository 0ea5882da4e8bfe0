/*
 * Lists suggested action items as one lazy-list item: a section label, a note on how they were
 * picked, then one row per suggestion with an unticked checkbox icon beside the line's text. The
 * suggestions arrive already chosen; this code only caps the list and draws it, and nothing here
 * ticks or edits the boxes.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.ui.theme.PaperColors

internal class ReviewStepSuggestionsLambda(
    private val colors: PaperColors,
    private val suggestions: List<RecorderState.Line>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
      SectionLabel(colors = colors, text = "Suggested action items")
      Text(text = "Picked by simple rules (\"I will\", \"please\", \"गर्नुहोस्\"…), not AI. They're added as a checklist."
          , color = colors.ink3, fontSize = 12.sp)
      Spacer(modifier = Modifier.height(4.dp))
      // Shows at most the first 12 suggestions in list order; with 30 suggestions, rows 13 to 30
      // are not drawn, and an empty list leaves only the label and hint.
      for (l: RecorderState.Line in suggestions.take(12)) {
        // Top alignment keeps the checkbox level with the first line when a suggestion's text
        // wraps.
        Row(modifier = Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
          // A null description marks the icon as decorative, so accessibility services read only
          // the suggestion text.
          Icon(imageVector = Icons.Outlined.CheckBoxOutlineBlank, contentDescription = null,
              modifier = Modifier.size(18.dp), tint = colors.green)
          Spacer(modifier = Modifier.width(8.dp))
          Text(text = l.text, color = colors.ink, fontSize = 14.sp)
        }
      }
  }
}
