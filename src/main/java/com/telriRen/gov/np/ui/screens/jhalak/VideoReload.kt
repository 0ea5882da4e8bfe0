package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.jhalak.JhalakApi

/**
 * Reloads the video from the server and replaces it in the list.
 * Failures are ignored.
 */
private class VideoReload(
    private val id: String?,
    private val items: SnapshotStateList<JhalakApi.Video>,
)  {
    suspend operator fun invoke() {
        // A null id throws inside runCatching, so it is ignored like any other failure.
        runCatching { JhalakApi.video(id!!) }.onSuccess { replace(items, it) }
    }
}
