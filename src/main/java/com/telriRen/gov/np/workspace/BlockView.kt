package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.HorizontalRule
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

/** Renders one document block: editors for the text blocks, the add-on blocks for add-ons. */
@Composable
fun BlockView(
    block: Block,
    canEdit: Boolean,
    focused: Boolean,
    onChange: (Block) -> Unit,
    onAddonConfig: (AddonConfig) -> Unit,
) {
    val p = paper()
    when (block) {
        is Block.Heading -> {
            val size = when (block.level) { 1 -> 24.sp; 2 -> 20.sp; else -> 17.sp }
            BlockText(block.text, canEdit, focused, nl("Heading", "शीर्षक"),
                TextStyle(color = p.ink, fontSize = size, fontWeight = FontWeight.Bold)) { onChange(block.copy(text = it)) }
        }
        is Block.Paragraph -> BlockText(block.text, canEdit, focused, nl("Write something…", "केही लेख्नुहोस्…"),
            TextStyle(color = p.ink, fontSize = 15.sp, lineHeight = 22.sp)) { onChange(block.copy(text = it)) }
        is Block.Checklist -> Column(Modifier.fillMaxWidth()) {
            block.items.forEachIndexed { i, item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = item.done,
                        onCheckedChange = { on -> onChange(block.copy(items = block.items.map { if (it.id == item.id) it.copy(done = on) else it })) },
                        enabled = canEdit,
                        colors = CheckboxDefaults.colors(checkedColor = p.green),
                    )
                    Column(Modifier.weight(1f)) {
                        BlockText(item.text, canEdit, focused && i == 0, nl("To-do", "गर्नुपर्ने"),
                            TextStyle(color = if (item.done) p.ink3 else p.ink, fontSize = 15.sp,
                                textDecoration = if (item.done) TextDecoration.LineThrough else null)) { t ->
                            onChange(block.copy(items = block.items.map { if (it.id == item.id) it.copy(text = t) else it }))
                        }
                    }
                    if (canEdit && block.items.size > 1) Icon(
                        Icons.Outlined.Close, nl("Remove item", "हटाउनुहोस्"),
                        Modifier.size(28.dp).clip(RoundedCornerShape(8.dp))
                            .clickable { onChange(block.copy(items = block.items.filterNot { it.id == item.id })) }.padding(6.dp),
                        tint = p.ink3,
                    )
                }
            }
            if (canEdit) Row(
                Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable { onChange(block.copy(items = block.items + CheckItem(blockId(), "", false))) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ico(Icons.Outlined.Add, p.ink3, 16.dp)
                Spacer(Modifier.width(6.dp))
                Text(nl("Add item", "थप्नुहोस्"), color = p.ink3, fontSize = 13.sp)
            }
        }
        is Block.Divider -> HorizontalDivider(Modifier.padding(vertical = 12.dp), color = p.border)
        is Block.Callout -> {
            val (bg, ink) = when (block.tone) {
                "warning" -> p.warningTint to p.warning
                "danger" -> p.dangerTint to p.danger
                "success" -> p.greenTint to p.green
                else -> p.surface2 to p.ink2
            }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bg).padding(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Ico(Icons.Outlined.Info, ink, 18.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    BlockText(block.text, canEdit, focused, nl("Note", "टिप्पणी"),
                        TextStyle(color = p.ink, fontSize = 14.sp)) { onChange(block.copy(text = it)) }
                }
            }
        }
        is Block.Addon -> {
            val onConfig = if (canEdit) onAddonConfig else null
            when (block.addon) {
                "expenses" -> FinanceBlock("expense", block.config)
                "income" -> FinanceBlock("income", block.config)
                "budget" -> BudgetBlock(block.config)
                "summary" -> SummaryBlock(block.config)
                "tasks" -> TasksBlock(block.config, onConfig)
                "loans" -> LoansBlock(block.config, onConfig)
                else -> UnknownBlock()
            }
        }
        is Block.Unknown -> UnknownBlock()
    }
}

/** A block this app version cannot show; it is kept and saved back unchanged. */
@Composable
private fun UnknownBlock() {
    val p = paper()
    Text(
        nl("This block can't be shown in this version of the app.", "यो ब्लक एपको यो संस्करणमा देखाउन सकिँदैन।"),
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(p.surface2).padding(12.dp),
        color = p.ink3, fontSize = 13.sp,
    )
}

/** Borderless text editor for a block; takes focus when [focused] (a block just inserted). */
@Composable
private fun BlockText(
    text: String,
    canEdit: Boolean,
    focused: Boolean,
    placeholder: String,
    style: TextStyle,
    onText: (String) -> Unit,
) {
    val p = paper()
    val focus = remember { FocusRequester() }
    LaunchedEffect(focused) { if (focused && canEdit) runCatching { focus.requestFocus() } }
    BasicTextField(
        value = text,
        onValueChange = onText,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).focusRequester(focus),
        readOnly = !canEdit,
        textStyle = style,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        cursorBrush = SolidColor(p.green),
        decorationBox = { inner ->
            if (text.isEmpty() && canEdit) Text(placeholder, style = style.copy(color = p.ink4, textDecoration = null))
            inner()
        },
    )
}

/** Small decorative icon. */
@Composable
fun Ico(icon: ImageVector, tint: Color, size: Dp = 18.dp) {
    Icon(icon, null, Modifier.size(size), tint = tint)
}

/** The basic blocks offered by the insert sheet, each making a fresh block. */
val TEXT_INSERTS: List<TextInsert> = listOf(
    TextInsert("heading", { nl("Heading", "शीर्षक") }, Icons.Outlined.Title) { Block.Heading(blockId(), 2, "") },
    TextInsert("paragraph", { nl("Text", "पाठ") }, Icons.Outlined.TextFields) { Block.Paragraph(blockId(), "") },
    TextInsert("checklist", { nl("Checklist", "जाँचसूची") }, Icons.Outlined.CheckBox) {
        Block.Checklist(blockId(), listOf(CheckItem(blockId(), "", false)))
    },
    TextInsert("divider", { nl("Divider", "विभाजक") }, Icons.Outlined.HorizontalRule) { Block.Divider(blockId()) },
    TextInsert("callout", { nl("Callout", "सूचना") }, Icons.Outlined.Info) { Block.Callout(blockId(), "", "info") },
)
