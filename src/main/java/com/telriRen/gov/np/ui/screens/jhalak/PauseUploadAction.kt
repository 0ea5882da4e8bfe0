/*
 * Wraps pausing one upload job as a no-argument function that passes the job's local id to
 * JhalakUploads.pause.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import com.telriRen.gov.np.core.jhalak.JhalakUploads

private class PauseUploadAction(
    private val context: Context,
    private val job: JhalakUploads.Job,
) : () -> Unit {
    override fun invoke() {
        JhalakUploads.pause(context, job.localId)
    }
}
