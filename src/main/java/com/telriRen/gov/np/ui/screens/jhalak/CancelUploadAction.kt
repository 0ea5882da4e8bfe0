/*
 * Cancels an upload job through JhalakUploads, then removes the matching videos from the shared
 * Compose list.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakUploads

internal class CancelUploadAction(
    private val context: Context,
    private val job: JhalakUploads.Job,
    private val items: SnapshotStateList<JhalakApi.Video>,
) {
    suspend operator fun invoke() {
        JhalakUploads.cancel(context, job.localId)
        // A null videoId skips removal; otherwise every entry with that id is removed, duplicates
        // included.
        job.videoId?.let { items.removeAll(VideoIdMatches(it)) }
    }
}
