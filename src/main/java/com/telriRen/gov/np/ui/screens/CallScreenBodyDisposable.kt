package com.telriRen.gov.np.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.call.CallAudioRouter
import com.telriRen.gov.np.call.CallEngine
import com.telriRen.gov.np.call.CallForegroundService
import com.telriRen.gov.np.call.CallRinger
import com.telriRen.gov.np.call.CallState
import com.telriRen.gov.np.call.IncomingCallNotifier

/**
 * Cleans up when the call screen leaves composition: observers are removed, the ringer stops,
 * a pending or running call is ended, audio routing restores, the foreground service stops,
 * and the lock-screen flag clears.
 */
internal class CallScreenBodyDisposable(
    private val unobserve: () -> Unit,
    private val unsubscribeRtc: () -> Unit,
    private val engine: CallEngine,
    private val context: Context,
    private val activity: Activity?,
    private val awaitingAcceptDelegate: MutableState<*>,
    private val stateDelegate: MutableState<*>,
    private val engineDelegate: MutableState<*>
) : DisposableEffectResult {

    override fun dispose() {
        unobserve()
        unsubscribeRtc()
        CallRinger.stop()
        // A call still awaiting acceptance goes to endLocally. Any other call goes to end only if
        // its state is not already Ended, so a finished call is never ended a second time.
        if (readAwaitingAccept(awaitingAcceptDelegate)) {
            engine.endLocally("nav_dispose")
        } else if (readState(stateDelegate) != CallState.Ended) {
            engine.end("nav_dispose")
        }
        // Clears the engine state so the disposed engine is not reused.
        writeEngine(engineDelegate, null)
        CallAudioRouter.end()
        CallForegroundService.stop(context)
        activity?.let { IncomingCallNotifier.showOverLockScreen(it, false) }
    }
}
