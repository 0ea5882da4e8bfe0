/*
 * Shows the turn-off button and a note that added entries remain; the button only raises the
 * shared confirmation flag.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

// Button that asks for confirmation before turning the import off.
internal class TurnOffItem(
    private val p: PaperColors,
    private val confirmOffDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The Spacer sets this item 16dp below whatever precedes it in the list.
        Spacer(Modifier.height(16.dp))
        // No data is deleted on click; setting confirmOffDelegate to true is all it does, leaving
        // the actual turn-off to the code observing that state.
        OutlinedButton(onClick = { confirmOffDelegate.value = true }, modifier = Modifier.fillMaxWidth()) {
            // The danger colour marks the destructive action.
            Text(
                nl("Turn off and delete local data", "बन्द गर्नुहोस् र स्थानीय डाटा मेटाउनुहोस्"),
                color = p.danger,
            )
        }
        // The smaller ink3 note sits 6dp under the button.
        Text(
            nl(
                "Entries you already added stay in Workspace finance.",
                "पहिले थपिएका प्रविष्टि Workspace वित्तमै रहन्छन्।",
            ),
            color = p.ink3,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
