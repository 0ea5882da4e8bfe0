/*
 * Cleanup for a camera preview effect: it marks the shared disposed flag, then unbinds all use
 * cases from the provider held in the ref, if one is set.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.jvm.internal.Ref

class CameraPreviewFrontDispose(
    private val disposed: Ref.BooleanRef,
    private val effectScope: DisposableEffectScope,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>
) : DisposableEffectResult {
  override fun dispose() {
    // This is set before unbinding, so the flag is true even when unbinding throws.
    disposed.element = true
    // Unbinding may fail once the camera is gone; failures are ignored.
    runCatching { provider.element?.unbindAll() }
  }
}
