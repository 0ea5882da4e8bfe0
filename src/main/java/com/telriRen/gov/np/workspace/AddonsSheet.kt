/*
 * Shows a modal bottom sheet where the user switches each add-on kind on or off, edits the
 * settings of the enabled ones and sets Nepali numerals for this device. The sheet keeps no state
 * of its own. The enabled set, the configs and the numerals flag all come in as arguments, and
 * every change goes out through onToggle, onConfig or onNepali, so the caller must recompose with
 * new values before a change appears. AddonSettings picks a settings panel from the kind string,
 * built from the shared pieces MonthSetting, ChipRow, Opt and SwitchLine, and each edit sends a
 * fresh AddonConfig made with copy.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

/**
 * Renders one card per kind in ADDON_KINDS, in that list's order, followed by a fixed
 * Nepali-numerals card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddonsSheet(
    enabled: Set<String>,
    configs: Map<String, AddonConfig>,
    onToggle: (String, Boolean) -> Unit,
    onConfig: (String, AddonConfig) -> Unit,
    nepali: Boolean,
    onNepali: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val c = paper()
    // skipPartiallyExpanded = true opens the sheet at full height, and any dismiss gesture only
    // calls onClose.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = c.bg) {
        // Vertical scrolling lets every card stay reachable when enabled cards make the list
        // taller than the screen.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ToneIcon(Icons.Outlined.Extension, "summary")
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(nl("Add-ons", "एड-अनहरू"), color = c.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(nl("Live blocks over your own money and tasks. Numbers are never stored in the doc.",
                        "तपाईंको आफ्नै पैसा र कार्यमाथि लाइभ ब्लक। अंकहरू कागजातमा राखिँदैनन्।"),
                        color = c.ink3, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(14.dp))

            ADDON_KINDS.forEach { k ->
                val on = k in enabled
                // A kind with no entry in configs is shown with a default AddonConfig(), but
                // nothing is sent to onConfig until the user changes a setting.
                val cfg = configs[k] ?: AddonConfig()
                // An enabled card gets a 1dp half-transparent green border and a disabled one a
                // 0.5dp plain border, so the state shows without reading the switch.
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(14.dp)).background(c.surface)
                        .border(if (on) 1.dp else 0.5.dp, if (on) c.green.copy(0.5f) else c.border, RoundedCornerShape(14.dp)).padding(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ToneIcon(WsIcons.forAddon(k), toneOfAddon(k))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(addonName(k), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(addonDesc(k), color = c.ink3, fontSize = 12.sp)
                        }
                        // The switch only reports the requested state through onToggle; it stays
                        // where it was until the caller passes an updated enabled set.
                        Switch(
                            checked = on, onCheckedChange = { onToggle(k, it) },
                            colors = SwitchDefaults.colors(checkedThumbColor = c.onGreen, checkedTrackColor = c.green),
                        )
                    }
                    // Settings are shown only while the kind is enabled; switching it off hides
                    // them here but does not clear its config.
                    if (on) {
                        Spacer(Modifier.height(10.dp))
                        AddonSettings(k, cfg) { onConfig(k, it) }
                    }
                }
            }

            // Nepali numerals
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.surface).border(0.5.dp, c.border, RoundedCornerShape(14.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(c.greenTint), contentAlignment = Alignment.Center) {
                    Text("१२", color = c.green, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(nl("Nepali numerals", "नेपाली अंक"), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(nl("Show amounts as रु १,००,००० on this device", "यो उपकरणमा रकम रु १,००,००० जस्तै देखाउनुहोस्"), color = c.ink3, fontSize = 12.sp)
                }
                // The numerals switch hands its new value straight to onNepali and, like the
                // add-on switches, depends on the caller for its checked state.
                Switch(checked = nepali, onCheckedChange = onNepali, colors = SwitchDefaults.colors(checkedThumbColor = c.onGreen, checkedTrackColor = c.green))
            }
        }
    }
}

/**
 * Null fields in cfg stand for defaults, and each chip row selects its default with an elvis
 * check. With limit = null the "10" chip shows as selected, and tapping it writes an explicit 10.
 * Kinds not named in the when use the task-style settings in the else branch.
 */
@Composable
private fun AddonSettings(kind: String, cfg: AddonConfig, change: (AddonConfig) -> Unit) {
    Column {
        when (kind) {
            "expenses", "income" -> {
                // Maps the plural add-on kind to the key passed to Categories.forKind: "expenses"
                // gives "expense", and "income" stays "income".
                val ck = if (kind == "expenses") "expense" else "income"
                MonthSetting(cfg, change)
                SettingLabel(nl("Category", "श्रेणी"))
                ChipRow {
                    // A null category means no category filter, so this chip clears the field
                    // instead of storing a key.
                    Opt(cfg.category == null, nl("All categories", "सबै श्रेणी")) { change(cfg.copy(category = null)) }
                    Categories.forKind(ck).forEach { cat ->
                        WsChip(selected = cfg.category == cat.key, onClick = { change(cfg.copy(category = cat.key)) },
                            leadingIcon = { CategorySwatch(cat) }) { Text(categoryLabel(cat)) }
                    }
                }
                SettingLabel(nl("Rows visible", "देखिने पङ्क्ति"))
                ChipRow { listOf(5, 8, 10, 15, 20).forEach { n -> Opt((cfg.limit ?: 10) == n, "$n") { change(cfg.copy(limit = n)) } } }
                // docOnly counts as off unless it is exactly true, so null and false look the
                // same.
                SwitchLine(nl("Only entries added in this doc", "यो कागजातमा थपिएका मात्र"), cfg.docOnly == true) { change(cfg.copy(docOnly = it)) }
            }
            "summary" -> {
                MonthSetting(cfg, change)
                SettingLabel(nl("Chart", "चार्ट"))
                ChipRow {
                    // A null chart counts as "category". A stored value other than "category" or
                    // "daily" leaves both chips unselected.
                    Opt((cfg.chart ?: "category") == "category", nl("By category", "श्रेणीअनुसार")) { change(cfg.copy(chart = "category")) }
                    Opt(cfg.chart == "daily", nl("Day by day", "दिनअनुसार")) { change(cfg.copy(chart = "daily")) }
                }
            }
            "budget" -> MonthSetting(cfg, change)
            "loans" -> {
                SettingLabel(nl("Show", "देखाउनुहोस्", "दिखाएँ"))
                // A null tab counts as "lent", and the labels come from LoanText.tab for each
                // entry in loanTabs().
                ChipRow { loanTabs().forEach { t -> Opt((cfg.tab ?: "lent") == t, LoanText.tab(t)) { change(cfg.copy(tab = t)) } } }
            }
            else -> {
                SettingLabel(nl("Show", "देखाउनुहोस्"))
                ChipRow {
                    // A null filter counts as "mine", and "doc" and "all" are the only other
                    // values this panel writes.
                    Opt((cfg.filter ?: "mine") == "mine", nl("Assigned to me", "मलाई तोकिएका")) { change(cfg.copy(filter = "mine")) }
                    Opt(cfg.filter == "doc", nl("Tagged to this doc", "यो कागजातका")) { change(cfg.copy(filter = "doc")) }
                    Opt(cfg.filter == "all", nl("Everything I can see", "सबै")) { change(cfg.copy(filter = "all")) }
                }
                SettingLabel(nl("Layout", "ढाँचा"))
                ChipRow {
                    // A null view counts as "list". showDone below, like docOnly, is on only when
                    // it is exactly true.
                    Opt((cfg.view ?: "list") == "list", nl("List", "सूची")) { change(cfg.copy(view = "list")) }
                    Opt(cfg.view == "board", nl("Board", "बोर्ड")) { change(cfg.copy(view = "board")) }
                }
                SwitchLine(nl("Show completed tasks", "सकिएका कार्य देखाउनुहोस्"), cfg.showDone == true) { change(cfg.copy(showDone = it)) }
            }
        }
    }
}

@Composable
private fun SettingLabel(text: String) {
    Text(text, color = paper().ink2, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 4.dp))
}

@Composable
private fun MonthSetting(cfg: AddonConfig, change: (AddonConfig) -> Unit) {
    val c = paper()
    // pinned is whatever Stats.isMonth says about the stored month. When it is false, "Always this
    // month" is the selected chip.
    val pinned = Stats.isMonth(cfg.month)
    SettingLabel(nl("Month", "महिना"))
    ChipRow {
        // Writes the literal "current" instead of a month value, so the add-on keeps following the
        // present month.
        Opt(!pinned, nl("Always this month", "सधैँ यो महिना")) { change(cfg.copy(month = "current")) }
        // Choosing a specific month starts at the current month, which the arrows can then move.
        Opt(pinned, nl("A specific month", "निश्चित महिना")) { change(cfg.copy(month = Stats.currentMonth())) }
    }
    if (pinned) {
        // The !! depends on Stats.isMonth returning true only for a non-null month, because pinned
        // is the only guard.
        val m = cfg.month!!
        val cur = Stats.currentMonth()
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 10.dp)) {
            // Going back has no lower limit; each tap moves one month through Stats.shiftMonth.
            TextButton(onClick = { change(cfg.copy(month = Stats.shiftMonth(m, -1))) }) { Text("‹", color = c.ink, fontSize = 18.sp) }
            Text(Stats.monthLabel(m), color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // Forward is allowed only while m < cur as plain strings, so the user cannot pick a
            // future month. This depends on month strings sorting in date order, and the arrow is
            // dimmed to ink3 when disabled.
            TextButton(onClick = { change(cfg.copy(month = Stats.shiftMonth(m, 1))) }, enabled = m < cur) {
                Text("›", color = if (m < cur) c.ink else c.ink3, fontSize = 18.sp)
            }
        }
    }
}

@Composable
private fun ChipRow(content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    // Each ChipRow remembers its own horizontal scroll, so chips wider than the sheet scroll
    // inside their own row.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), content = content)
}

@Composable
private fun Opt(on: Boolean, label: String, onClick: () -> Unit) {
    // A selectable chip with a text label, where on only sets the selected look; the caller
    // decides what a click writes.
    WsChip(selected = on, onClick = onClick) { Text(label, color = paper().ink, fontSize = 12.sp) }
}

@Composable
private fun SwitchLine(label: String, on: Boolean, set: (Boolean) -> Unit) {
    val c = paper()
    // Tapping anywhere on the row sends !on, matching what the switch sends, so both paths report
    // the same new value.
    Row(Modifier.fillMaxWidth().clickable { set(!on) }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = c.ink2, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = set, colors = SwitchDefaults.colors(checkedThumbColor = c.onGreen, checkedTrackColor = c.green))
    }
}
