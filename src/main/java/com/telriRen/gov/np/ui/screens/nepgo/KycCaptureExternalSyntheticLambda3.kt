package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Capture action of the document panel: hands the captured panel state to captureAction.
class KycCaptureExternalSyntheticLambda3(
    val target: DocTarget,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val context: Context,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val scope: CoroutineScope,
    val state5: MutableState<*>,
    val launcher1: ManagedActivityResultLauncher<*, *>,
    val state6: MutableState<*>,
) : () -> Any? {

    /**
     * Fields are passed in constructor order. Several are MutableState<*>, so a swap against
     * captureAction's parameters would still compile.
     */
    override fun invoke(): Any? {
        return captureAction(target, state, state1, state2, context, launcher, state3, state4, scope, state5, launcher1, state6)
    }
}
