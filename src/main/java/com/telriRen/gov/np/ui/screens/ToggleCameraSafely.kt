package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.meet.LiveKitClient

// Failures are swallowed: the toggle simply has no effect.
private suspend fun toggleCameraSafely(client: LiveKitClient) {
    // The Result is discarded, so callers never learn whether the camera changed.
    runCatching { client.toggleCamera() }
}
