/*
 * Ends a camera effect when it leaves composition by marking it disposed, then unbinding every use
 * case from the provider if one was obtained, ignoring any failure.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.jvm.internal.Ref

private class CaptureStepUnbindDisposable(private val disposed: Ref.BooleanRef, private val scope: DisposableEffectScope, private val provider: Ref.ObjectRef<ProcessCameraProvider?>) : DisposableEffectResult {
    override fun dispose() {
        // Set through the shared Ref, so other holders of it see the disposal.
        disposed.element = true
        runCatching { provider.element?.unbindAll() }
    }
}
