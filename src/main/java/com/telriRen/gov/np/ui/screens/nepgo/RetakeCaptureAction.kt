package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

// Capture action of the document panel: hands the captured panel state to resetCapture.
internal class RetakeCaptureAction(
    val target: DocTarget,
    val state: MutableState<ByteArray?>,
    val state1: MutableState<ImageBitmap?>,
    val state2: MutableState<String?>,
    val context: Context,
    val launcher: ManagedActivityResultLauncher<String, Boolean>,
    val state3: MutableState<Boolean>,
    val state4: MutableState<Boolean>,
    val scope: CoroutineScope,
    val state5: MutableState<Boolean>,
    val launcher1: ManagedActivityResultLauncher<Uri, Boolean>,
    val state6: MutableState<String?>,
) : () -> Unit {

    /**
     * Fields are passed in constructor order, which is resetCapture's parameter order.
     */
    override fun invoke() {
        resetCapture(target, state, state1, state2, context, launcher, state3, state4, scope, state5, launcher1, state6)
    }
}
