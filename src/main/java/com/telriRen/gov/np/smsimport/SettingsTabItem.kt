/*
 * Draws one row of a lazy list of custom senders: it takes the sender at the given index, shows
 * its sender and name on one line, and ends with an icon button whose click runs
 * RemoveCustomSenderAction for that sender. Colours come from the PaperColors given at
 * construction, and the invoke operator lets callers use an instance like a composable function.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.PaperColors

// Lazy list item showing one custom sender with its action button.
internal class SettingsTabItem(
    private val items: List<CustomSender>,
    private val colors: PaperColors,
    private val context: Context
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException.
        val sender = items[index]
        // Clipping comes before background so the colour fills only the 12dp rounded shape, and
        // padding after background keeps the content inset inside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface)
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With sender "ABC" and name "Bank" this shows "ABC · Bank"; weight(1f) gives the text
            // all width the button leaves, so the button sits at the row's end.
            Text(
                text = "${sender.sender} \u00b7 ${sender.name}",
                color = colors.ink,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f)
            )
            // A new action bound to this row's sender is built on each composition.
            IconButton(
                onClick = RemoveCustomSenderAction(context, sender),
                content = { SettingsTab1_12_1_2(colors)() }
            )
        }
    }

}
