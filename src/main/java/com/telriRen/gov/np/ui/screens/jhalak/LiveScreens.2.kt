package com.telriRen.gov.np.ui.screens.jhalak

import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

private fun goLiveInnerLambda6(state: MutableState<String>): String {
    return state.value
}

private fun goLiveInnerLambda9(state: MutableState<String>): String {
    return state.value
}

private fun goLiveInnerLambda12(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setGoLiveInnerLambda13(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun goLiveInnerLambda15(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setGoLiveInnerLambda16(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

@Composable
private fun CameraPreviewFront(modifier: Modifier) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Remembered so recompositions reuse one view, keeping the surface provider the preview was
    // given.
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }

    DisposableEffect(owner) {
        // The preview use-case is bound to the lifecycle owner so CameraX
        // tracks start/stop automatically. We capture the provider so we can
        // unbind on dispose.
        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(previewView.surfaceProvider)
        }
        var providerRef: ProcessCameraProvider? = null
        var disposed = false

        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // The listener runs later on the main thread and can fire after dispose; without this
            // check the camera would stay bound to an owner this screen has left.
            if (disposed) return@addListener
            try {
                val provider = future.get()
                providerRef = provider
                // The provider is process-wide, so this clears use cases bound anywhere else
                // before binding the front camera.
                provider.unbindAll()
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview)
            } catch (_: Throwable) {
                // Binding failures are ignored so the preview never crashes the screen.
            }
        }, ContextCompat.getMainExecutor(context))

        onDispose {
            disposed = true
            // Null if the future has not completed yet; the disposed flag then keeps the pending
            // listener from binding.
            providerRef?.runCatching { unbindAll() }
        }
    }

    AndroidView(
        factory = { previewView },
        modifier = modifier,
    )
}
