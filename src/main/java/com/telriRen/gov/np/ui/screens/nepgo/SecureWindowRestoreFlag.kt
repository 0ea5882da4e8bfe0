package com.telriRen.gov.np.ui.screens.nepgo

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result for SecureWindow: clears FLAG_SECURE on [window] unless the flag was
 * already set before ([had]), so it never strips protection some other path set.
 */
fun SecureWindowRestoreFlag(window: Window?, had: Boolean): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            // A null window is skipped; the flag is cleared only when it was absent before, that
            // is, when had is false.
            if (window != null && !had) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
