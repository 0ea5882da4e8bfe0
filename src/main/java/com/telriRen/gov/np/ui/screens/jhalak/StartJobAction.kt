/*
 * Wraps one upload job as a no-argument function that can be passed as a click handler, and starts
 * uploadJob with the job, the context and the shared items list.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakUploads
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launch the work for an upload job on the screen's scope. */
private class StartJobAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val job: JhalakUploads.Job,
    private val items: SnapshotStateList<JhalakApi.Video>,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, and the work is cancelled if the given scope is cancelled.
        scope.launch { uploadJob(context, job, items) }
    }
}
