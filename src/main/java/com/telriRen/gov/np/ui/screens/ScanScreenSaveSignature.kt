package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.ui.components.SignaturePadState

/** Render the pad and upload it as a PNG to the vault. */
internal suspend fun saveSignatureToVault(
    sigState: SignaturePadState,
    sigPadSize: MutableState<Size>,
    sigSavedMessage: MutableState<String>,
    error: MutableState<String>,
    sigSaving: MutableState<Boolean>,
) {
    try {
        // Size.Zero means the pad was never measured, so strokes are scaled against 360×120
        // instead.
        val padSize = sigPadSize.value.takeIf { it != Size.Zero } ?: Size(360f, 120f)
        // Bitmap dimensions are fixed; the pad size only scales the strokes.
        val png = sigState.renderPng(bitmapWidth = 1024, bitmapHeight = 512, padPixelSize = padSize)
        // The name carries a millisecond timestamp, so only two saves within the same millisecond
        // get the same name.
        val fname = "signature-${System.currentTimeMillis()}.png"
        val meta = Api.vaultUpload(png, fname, "image/png")
        sigSavedMessage.value = "Saved · ${meta.name}"
    } catch (e: Exception) {
        error.value = "Vault upload failed: ${e.message ?: "unknown error"}"
    } finally {
        // This runs in finally, so the saving flag is cleared after both success and failure.
        sigSaving.value = false
    }
}
