package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Probes the finished camera recording off the main thread; a recording with a
 *  known duration under 700 ms is deleted and the user is asked to hold longer. */
internal suspend fun finishRecording(file: File, onPicked: (Picked) -> Unit, ctx: Context, busy: MutableState<String?>, err: MutableState<String?>) {
    val probed = withContext(Dispatchers.IO) { probeVideo(ctx, Uri.fromFile(file)) }
    busy.value = null
    // An unknown (null) duration keeps the file; 650 ms is deleted, while exactly 700 ms is kept.
    if (probed.durationMs?.let { it < 700L } == true) {
        file.delete(); err.value = "Hold a little longer to record."
    } else onPicked(Picked(file, "video/mp4", false, probed.durationMs, probed.width, probed.height))
}
