package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.SecureFlagPolicy
import kotlinx.coroutines.launch

// ─── document-capture sheet ────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun KycDocSheet(target: DocTarget, session: NepGoSession, onDismiss: () -> Unit) {
    // locked while a capture is in flight
    val busy = remember { mutableStateOf(false) }
    // This scope lets suspending sheet calls run from plain callbacks.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Only the move to Hidden is vetoed, so expanding still works. skipPartiallyExpanded removes
    // the half-open stop.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        // never allow the swipe-down path to dismiss the sheet mid-capture
        confirmValueChange = { newValue ->
            if (busy.value && newValue == androidx.compose.material3.SheetValue.Hidden) false else true
        },
    )
    // While busy, onDismiss is never called here; a dismiss request is ignored instead.
    ModalBottomSheet(
        onDismissRequest = {
            if (!busy.value) onDismiss()
        },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        containerColor = Ng.paper,
        contentColor = Ng.ink,
        dragHandle = { BottomSheetDefaults.DragHandle(color = Ng.line, width = 44.dp, height = 4.dp) },
        // secure window, and no back-press dismissal while a capture is running
        properties = ModalBottomSheetProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            shouldDismissOnBackPress = !busy.value,
        ),
    ) {
        // The last argument is the panel's busy switch. Because busy.value is read in this
        // function, each change recomposes the sheet and refreshes the swipe and back-press locks.
        DocCapturePanel(
            target,
            session,
            onDismiss,
            Modifier.fillMaxWidth()
                .verticalScroll(androidx.compose.foundation.rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            { busy.value = it },
        )
    }
}
