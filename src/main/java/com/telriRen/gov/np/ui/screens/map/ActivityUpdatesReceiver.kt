package com.telriRen.gov.np.ui.screens.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult

/** Receives Google Activity Recognition updates and hands the most probable activity to [Motion]. */
class ActivityUpdatesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!ActivityRecognitionResult.hasResult(intent)) return
        val best = ActivityRecognitionResult.extractResult(intent)?.mostProbableActivity ?: return
        Motion.onRecognized(best.type, best.confidence)
    }
}
