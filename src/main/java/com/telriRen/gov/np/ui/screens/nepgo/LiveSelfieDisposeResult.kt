/*
 * Tears down the selfie camera when its Compose DisposableEffect leaves. It sets the shared
 * disposed flag, unbinds the preview, capture and analysis use cases from the camera provider,
 * detaches the analyzer, and shuts down the worker executor.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

internal class LiveSelfieDisposeResult(
    private val disposed: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val analysis: ImageAnalysis,
    private val worker: ExecutorService,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val preview: Preview,
    private val capture: ImageCapture,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first so code holding the same Ref can see the effect is gone.
        disposed.element = true
        // The provider may still be null if it never resolved. runCatching keeps a failing unbind
        // from skipping the cleanup below.
        runCatching { provider.element?.unbind(preview, capture, analysis) }
        analysis.clearAnalyzer()
        // shutdown accepts no new tasks but lets already queued ones finish.
        worker.shutdown()
    }

}
