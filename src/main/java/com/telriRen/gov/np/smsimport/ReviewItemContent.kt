/*
 * Two LazyItemScope overloads serve the review list: one draws the empty state, and the other
 * draws one inbox item as a ReviewCard. The card's callbacks are small action objects that share
 * the caller's busy flag, editing state, coroutine scope and message state. Edit sets which item
 * the editor holds, save adds the item under the kind picked in the card, and delete dismisses the
 * item by its hash.
 */
package com.telriRen.gov.np.smsimport

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope

/** “Nothing to review” empty state. */
@Composable fun LazyItemScope.ReviewItemContent(colors: PaperColors, router: Router) {
    // The content is centred horizontally and starts 32dp below the top of the list item.
    Column(Modifier.fillMaxWidth().padding(top = 32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(nl("Nothing to review", "हेर्न केही बाँकी छैन"), color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(nl("New bank and wallet alerts will show up here.", "नयाँ बैंक/वालेट सूचना यहाँ देखिन्छ।"), color = colors.ink3, fontSize = 13.sp)
        Spacer(Modifier.height(16.dp))
        // This button only navigates through the router and changes no review state.
        OutlinedButton(onClick = { router.openWorkspace() }) { OpenWorkspaceButtonContent(colors) }
    }
}

/** One review row: the card for items[index], with its edit, add and dismiss actions. */
@Composable
internal fun LazyItemScope.ReviewItemContent(
    items: List<InboxItem>,
    index: Int,
    colors: PaperColors,
    busy: MutableState<Boolean>,
    editing: MutableState<InboxItem?>,
    scope: CoroutineScope,
    context: Context,
    msg: MutableState<String>,
) {
    // index must lie within items, because an out-of-range index throws.
    val it = items[index]
    // busy is passed as a plain Boolean read, so the card recomposes when the flag changes. Only
    // the edit action is remembered per item, while the save and dismiss actions are built anew on
    // each recomposition.
    ReviewCard(
        colors = colors,
        item = it,
        busy = busy.value,
        onEdit = remember(it) { EditItemAction(it, editing) },
        onSave = SuggestionPickedAction(it, scope, busy, context, msg),
        onDelete = DismissItemAction(context, it),
    )
}
