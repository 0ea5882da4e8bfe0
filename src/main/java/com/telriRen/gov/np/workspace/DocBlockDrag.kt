/*
 * Turns a long press followed by a drag on one block into reorder input. The shared drag id and
 * offset mark which block is moving, and each drag step is passed to docEditorOnDrag.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * Long-press drag gesture for reordering blocks.
 *
 * This is an extension on [PointerInputScope] so it can be applied
 * directly as `Modifier.pointerInput { detectBlockDrag(...) }`.
 */
internal suspend fun PointerInputScope.detectBlockDrag(
    block: Block,
    dragId: MutableState<String?>,
    dragDy: MutableFloatState,
    saver: DocSaver,
    heights: HashMap<String, Int>,
    gapPx: Int,
    canEdit: Boolean,
    scope: CoroutineScope,
) {
    // Start marks this block and zeroes the offset, while end and cancel both clear the id and
    // offset, so no block stays marked as dragged. Each move is consumed, and only its vertical
    // part is forwarded.
    detectDragGesturesAfterLongPress(
        onDragStart = {
            dragId.value = block.id
            dragDy.floatValue = 0f
        },
        onDragEnd = { dragId.value = null; dragDy.floatValue = 0f },
        onDragCancel = { dragId.value = null; dragDy.floatValue = 0f },
        onDrag = { change, dragAmount ->
            change.consume()
            docEditorOnDrag(saver, heights, gapPx, dragDy, canEdit, scope, block.id, dragAmount.y)
        },
    )
}
