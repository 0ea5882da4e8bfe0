/*
 * Holds the browser's display state as Compose snapshot properties, so any composable that reads a
 * field recomposes when another part of the code writes it.
 */
package com.telriRen.gov.np.browser

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable WebView state surfaced to the toolbar/overlay UI. */
internal class BrowserState {
    var url: String by mutableStateOf("")
    var title: String by mutableStateOf("")
    /**
     * mutableIntStateOf keeps the progress as a primitive int, which avoids boxing on each update.
     */
    var progress: Int by mutableIntStateOf(0)
    var loading: Boolean by mutableStateOf(false)
    var checking: Boolean by mutableStateOf(false)
    var canBack: Boolean by mutableStateOf(false)
    var canForward: Boolean by mutableStateOf(false)
    /**
     * This and the nullable fields below start as null and stay null until code assigns them.
     */
    var error: String? by mutableStateOf(null)
    var reader: Reader.Doc? by mutableStateOf(null)
    var interstitial: Interstitial? by mutableStateOf(null)
    var download: DownloadAsk? by mutableStateOf(null)
    var external: ExternalAsk? by mutableStateOf(null)
    var snack: String? by mutableStateOf(null)
    var pendingUrl: String? by mutableStateOf(null)
}
