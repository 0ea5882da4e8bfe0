package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.telriRen.gov.np.meet.LiveKitClient

/**
 * Leaves the call when the surrounding effect is disposed.
 */
internal class LeaveOnDispose(private val client: LiveKitClient) : DisposableEffectResult {
    override fun dispose() {
        // Runs whenever the effect leaves composition or its keys change.
        client.leave()
    }
}
