/*
 * Wraps resuming one upload job as a no-argument function that passes the job's local id to
 * JhalakUploads.resume.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import com.telriRen.gov.np.core.jhalak.JhalakUploads

private class ResumeUploadAction(
    private val context: Context,
    private val job: JhalakUploads.Job,
) : () -> Unit {
    override fun invoke() {
        JhalakUploads.resume(context, job.localId)
    }
}
