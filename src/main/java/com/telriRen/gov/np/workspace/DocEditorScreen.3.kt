package com.telriRen.gov.np.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

import kotlinx.coroutines.CoroutineScope

private fun docEditorLambda24(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun docEditorLambda25(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun docEditorLambda27(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun docEditorLambda28(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun docEditorLambda30(state: MutableState<Int?>): Int? {
    return state.value
}

private fun docEditorLambda33(state: MutableState<String>): String {
    return state.value
}

private fun docEditorLambda36(state: MutableState<String>): String {
    return state.value
}

private fun docEditorLambda39(state: MutableFloatState): Float {
    return state.floatValue
}

// ── block ops ───────────────────────────────────────────────────────────

private fun docEditorLeave(saver: DocSaver, router: Router) {
    // Flushes before navigating, so the save runs before the route changes.
    saver.flushNow()
    router.go(Screen.Workspace)
}

private fun docEditorUpdate(
    z: Boolean,
    saver: DocSaver,
    scope: CoroutineScope,
    function: (List<Block>) -> List<Block>
) {
    // When z is false, nothing changes and autosave is not triggered.
    if (!z) {
        return
    }
    // The new list is stored before touch, so the save that touch schedules sees it.
    saver.blocks = function(saver.blocks)
    saver.touch(scope)
}

private fun docEditorInsert(
    z: Boolean,
    saver: DocSaver,
    scope: CoroutineScope,
    state: MutableState<String>,
    state1: MutableState<Int?>,
    i: Int,
    block: Block
) {
    docEditorUpdate(z, saver, scope) { docEditorInsertLambda47(i, block, it) }
    // Gives the new block the focus and clears the Int? state.
    docEditorLambda34(state, block.id)
    docEditorLambda31(state1, null)
}

private fun docEditorInsertLambda47(i: Int, b: Block, it: List<Block>): List<Block> {
    val list = it.toMutableList()
    // Clamps the position. With 3 blocks, i = 7 appends at 3 and i = -2 inserts at 0.
    list.add(i.coerceIn(0, list.size), b)
    return list
}

private fun docEditorRemoveAt(z: Boolean, saver: DocSaver, scope: CoroutineScope, i: Int) {
    // The document never becomes empty. Removing from a one-block list gives a fresh empty
    // paragraph, whatever i is.
    docEditorUpdate(z, saver, scope) { list ->
        if (list.size <= 1) {
            listOf(Block.Paragraph(blockId(), ""))
        } else {
            // An out-of-range i removes nothing, but a new list is still stored and autosave is
            // still triggered.
            list.filterIndexed { index, _ -> index != i }
        }
    }
}

private fun docEditorMove(z: Boolean, saver: DocSaver, scope: CoroutineScope, i: Int, i1: Int) {
    docEditorUpdate(z, saver, scope) { docEditorMoveLambda51(i, i1, it) }
}

private fun docEditorMoveLambda51(i: Int, i1: Int, it: List<Block>): List<Block> {
    // i1 is a relative step, so the target is i + i1. Both indexes must be in range; otherwise the
    // list is returned unchanged.
    val i2 = i1 + i
    var list = it
    if (i >= 0 && i < it.size && i2 >= 0 && i2 < it.size) {
        val mutable = it.toMutableList()
        val block = mutable[i]
        mutable[i] = mutable[i2]
        mutable[i2] = block
        list = mutable
    }
    return list
}

private fun docEditorAddAddon(
    z: Boolean,
    saver: DocSaver,
    scope: CoroutineScope,
    state: MutableState<Int?>,
    s: String,
    integer: Int? = null
) {
    val addon = Block.Addon(
        blockId(),
        s,
        if (s == "tasks") {
            AddonConfig(null, null, null, null, null, "doc", null, null, null)
        } else if (s == "loans") {
            AddonConfig(null, null, null, null, null, null, null, null, "lent")
        } else {
            AddonConfig("current")
        }
    )
    docEditorUpdate(z, saver, scope) { docEditorAddAddonLambda52(integer, addon, it) }
    docEditorLambda31(state, null)
}

private fun docEditorAddAddonLambda52(integer: Int?, b: Block.Addon, it: List<Block>): List<Block> {
    val list = it.toMutableList()
    // A null position appends the addon at the end.
    list.add((integer ?: list.size).coerceIn(0, list.size), b)
    return list
}

private fun docEditorToggleAddon(
    z: Boolean,
    saver: DocSaver,
    scope: CoroutineScope,
    state: MutableState<Int?>,
    s: String,
    z1: Boolean
) {
    if (z1) {
        docEditorAddAddon(z, saver, scope, state, s)
        return
    }
    // Turning off removes every addon block with this name.
    docEditorUpdate(z, saver, scope) { l ->
        l.filter { !(it is Block.Addon && it.addon == s) }
    }
}

private fun docEditorConfigAddon(
    z: Boolean,
    saver: DocSaver,
    scope: CoroutineScope,
    s: String,
    config: AddonConfig
) {
    // The config is applied to every addon block with this name.
    docEditorUpdate(z, saver, scope) { l ->
        l.map { block ->
            if (block is Block.Addon && block.addon == s) block.copy(config = config) else block
        }
    }
}

private fun docEditorOnDrag(
    saver: DocSaver,
    map: HashMap<String, Int>,
    i: Int,
    state: MutableFloatState,
    z: Boolean,
    scope: CoroutineScope,
    s: String,
    f: Float
) {
    // Adds this drag step to the running offset; the offset is kept between calls so small steps
    // add up until a swap is due.
    docEditorLambda40(state, docEditorLambda39(state) + f)
    val blocks = saver.blocks
    val i1 = blocks.indexOfFirst { it.id == s }
    if (i1 >= 0) {
        if (docEditorLambda39(state) > 0.0f && i1 < blocks.size - 1) {
            // The map holds a measured size per block id, and i is added to it. With no entry for
            // the neighbour, no swap happens yet.
            val integer = map[blocks[i1 + 1].id]
            if (integer != null) {
                val i2 = integer + i
                val f1 = docEditorLambda39(state)
                val f2 = i2.toFloat()
                // Swaps once the drag passes half the neighbour's span. Example: neighbour 100 and
                // i 8 give a span of 108, so a swap happens past 54.
                if (f1 > f2 / 2.0f) {
                    docEditorMove(z, saver, scope, i1, 1)
                    // Takes the full span off the offset so the block stays under the finger. In
                    // the example, 60 becomes -48.
                    docEditorLambda40(state, docEditorLambda39(state) - f2)
                    return
                }
            }
        } else if (docEditorLambda39(state) < 0.0f && i1 > 0) {
            val integer = map[blocks[i1 - 1].id]
            if (integer != null) {
                val i2 = integer + i
                val f1 = -docEditorLambda39(state)
                val f2 = i2.toFloat()
                if (f1 > f2 / 2.0f) {
                    // Same as the downward case, with the sign flipped.
                    docEditorMove(z, saver, scope, i1, -1)
                    docEditorLambda40(state, docEditorLambda39(state) + f2)
                }
            }
        }
    }
}

/** Compact autosave indicator. Localized; the error icon carries the description as a11y text. */
@Composable
private fun SaveIndicator(state: SaveState, description: String, onRetry: () -> Unit) {
    val colors = paper()
    Row(verticalAlignment = Alignment.CenterVertically) {
        when (state) {
            SaveState.Saved -> {
                Icon(
                    Icons.Outlined.CloudDone,
                    null,
                    Modifier.size(15.dp),
                    tint = colors.ink3
                )
                Spacer(Modifier.width(4.dp))
                Text(nl("Saved", "सुरक्षित", "सहेजा गया"), color = colors.ink3, fontSize = 12.sp)
            }
            SaveState.Dirty -> {
                Text(nl("Editing", "सम्पादन हुँदै"), color = colors.ink3, fontSize = 12.sp)
            }
            SaveState.Saving -> {
                Text(nl("Saving…", "सुरक्षित गर्दै…"), color = colors.ink3, fontSize = 12.sp)
            }
            SaveState.Conflict -> {
                Text(nl("Updated", "अद्यावधिक"), color = colors.warning, fontSize = 12.sp)
            }
            SaveState.Error -> {
                Icon(
                    Icons.Outlined.CloudOff,
                    description,
                    Modifier.size(15.dp),
                    tint = colors.danger
                )
                Spacer(Modifier.width(4.dp))
                Text(nl("Not saved", "सुरक्षित भएन"), color = colors.danger, fontSize = 12.sp)
                val s1 = nl("Retry", "फेरि")
                Text(
                    s1,
                    Modifier
                        .padding(start = 6.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(onClick = onRetry)
                        .padding(4.dp),
                    color = colors.green,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
