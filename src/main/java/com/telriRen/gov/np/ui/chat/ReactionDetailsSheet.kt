/*
 * Shows a dialog listing who reacted to a message, filtered by a tab row. The pairs become
 * ReactionLogic entries, and ReactionLogic.pills derives the tabs from them and the current user.
 * The chosen tab lives in remembered state and filters the entry list on each recomposition. Only
 * the current user's rows are clickable; they call onToggleReaction.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl

/**
 * Who reacted to a message: an "All" tab and one tab per reaction, then the people; my own row
 * can be tapped to take my reaction off ([onToggleReaction]).
 */
@Composable
fun ReactionDetailsSheet(
    reactions: List<Pair<String, String>>,
    me: String,
    nameOf: (String) -> String,
    avatarOf: (String) -> String?,
    selectedTab: String?,
    onToggleReaction: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = LocalChatColors.current
    // Entries and pills are rebuilt from the inputs on every recomposition; only the selected tab
    // is remembered.
    val entries = reactions.map { ReactionLogic.Entry(it.first, it.second) }
    val pills = ReactionLogic.pills(entries, me)
    // The tab is a pill id; "" is All. A tab given as an emoji opens that emoji's pill.
    val tab = remember(selectedTab) {
        // selectedTab may match a pill's id or its wire emoji, and either resolves to the pill's
        // id. A null or unmatched value opens All (""). The state is keyed on selectedTab, so a
        // new value from the caller replaces the user's last tap.
        mutableStateOf(selectedTab?.let { t -> pills.firstOrNull { it.id == t || it.wire == t }?.id } ?: "")
    }
    // An entry's tab key is its ReactionKind key or, for an emoji with no kind, "raw:" plus the
    // emoji. Rows appear under a pill only when this key equals the pill's id.
    val shown = if (tab.value == "") entries
        else entries.filter { (ReactionKind.of(it.emoji)?.key ?: ("raw:" + it.emoji)) == tab.value }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = c.elevated,
        title = { Text(nl("Reactions", "प्रतिक्रियाहरू"), color = c.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The All tab's count is the total number of entries, so one person with two
                    // reactions counts twice.
                    Text(
                        nl("All", "सबै") + " ${entries.size}",
                        Modifier.clip(RoundedCornerShape(999.dp)).clickable { tab.value = "" }.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (tab.value == "") c.accent else c.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // One chip is drawn per pill; a tap sets the tab to that pill's id.
                    pills.forEach { p ->
                        Row(
                            Modifier.clip(RoundedCornerShape(999.dp)).clickable { tab.value = p.id }.padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            with(ReactionDetailsSheetChipContent(p, "${p.count}", c, tab)) { Content() }
                        }
                    }
                }
                // The list scrolls on its own inside the dialog's text slot, so long lists keep
                // the Close button reachable.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    shown.forEach { e ->
                        val mine = e.by == me
                        // Only rows whose author equals me are clickable. onToggleReaction takes
                        // no argument, so the caller must already know which reaction to remove.
                        Row(
                            Modifier.fillMaxWidth().let { if (mine) it.clickable(onClick = onToggleReaction) else it }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ReactionGlyph(e.emoji, 22.dp)
                            Column(Modifier.padding(start = 10.dp)) {
                                // Other people's names fall back in order: nameOf, then avatarOf's
                                // value when the name is blank, then the raw id.
                                Text(if (mine) nl("You", "तपाईं") else nameOf(e.by).ifBlank { avatarOf(e.by) ?: e.by }, color = c.ink)
                                if (mine) Text(nl("Tap to remove", "हटाउन ट्याप गर्नुहोस्"), color = c.faint, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(nl("Close", "बन्द गर्नुहोस्"), color = c.accent) } },
    )
}
