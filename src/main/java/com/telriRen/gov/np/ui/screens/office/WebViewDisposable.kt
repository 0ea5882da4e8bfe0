/*
 * Tears down an editor's WebView when its Compose effect leaves: unregisters it, detaches it from
 * its parent, stops loading, then destroys it.
 */
package com.telriRen.gov.np.ui.screens.office

import android.view.ViewGroup
import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

private class WebViewDisposable(
    private val state: EditorState,
    private val webView: WebView,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves a newer WebView registered for the same state in place.
        if (webViews[state] === webView) webViews.remove(state)
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.stopLoading()
        webView.destroy()
    }
}
