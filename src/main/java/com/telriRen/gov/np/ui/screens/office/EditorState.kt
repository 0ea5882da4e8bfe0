/*
 * Holds one editor session's state, seeded from the OfficeTarget: Compose-observable fields that
 * trigger recomposition when changed, plain fields for runtime handles such as pending waiters and
 * the file chooser callback, and getters derived from both.
 */
package com.telriRen.gov.np.ui.screens.office

import android.net.Uri
import android.webkit.ValueCallback
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telriRen.gov.np.core.OfficeApi
import com.telriRen.gov.np.core.OfficeFormats
import com.telriRen.gov.np.core.OfficeTarget
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

/** Mutable state for one editor session. */
internal class EditorState(val target: OfficeTarget) {
    var fileId by mutableStateOf(target.id)
    var title by mutableStateOf(target.name)
    /**
     * Only an inbound target with an empty id starts in Importing; every other target starts in
     * Opening.
     */
    var phase by mutableStateOf(if (target.source == "inbound" && target.id.isEmpty()) Phase.Importing else Phase.Opening)
    var dirty by mutableStateOf(false)
    var everModified by mutableStateOf(false)
    var canWrite by mutableStateOf(true)
    var protectedDoc by mutableStateOf(target.protected)
    var busy by mutableStateOf<String?>(null)
    var closing by mutableStateOf(false)
    var askSaveBack by mutableStateOf(false)
    var generation by mutableIntStateOf(0)

    // ---- non-observable runtime bits ----
    var pageReady = false
    var pendingOpen: OfficeApi.EditorSession? = null
    var saveWaiter: CompletableDeferred<Boolean>? = null
    var downloadWaiter: CompletableDeferred<JSONObject?>? = null
    var fileChooser: ValueCallback<Array<Uri>>? = null

    /**
     * If the current title yields an empty extension, the target's original name is used instead.
     */
    val ext: String get() = OfficeFormats.extOf(title).ifEmpty { OfficeFormats.extOf(target.name) }
    /**
     * True only once phase reaches Phase.Ready.
     */
    val loaded get() = phase == Phase.Ready
    val vault get() = target.source == "vault"
}
