/*
 * On disposal calls Motion.stopRecognition with the context, but only if arOn was true when this
 * was built.
 */
package com.telriRen.gov.np.ui.screens.map

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class StopRecognitionDisposer(private val arOn: Boolean, private val ctx: Context) :
    DisposableEffectResult {
    override fun dispose() {
        if (arOn) Motion.stopRecognition(ctx)
    }
}
