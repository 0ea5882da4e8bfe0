package com.telriRen.gov.np.call

import android.os.Handler
import android.os.Looper
import com.telriRen.gov.np.CallKind
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Realtime
import org.json.JSONObject

/**
 * Incoming-call listener. It subscribes to the realtime `rtc-offer` events and hands each new offer
 * to the [Router] on the main thread, unless the call screen is already shown or the call has
 * already finished.
 */
object IncomingCallSentinel {
    private var boundRouter: Router? = null
    private var unsubscribe: (() -> Unit)? = null

    /** Subscribes to realtime `rtc-offer` events. Idempotent: once per Router, so a rebind won't
     *  stack duplicate listeners. */
    fun attach(router: Router) {
        if (unsubscribe != null && boundRouter === router) return
        detach()
        boundRouter = router
        unsubscribe = Realtime.onRtc { type, payload ->
            if (type != "rtc-offer") return@onRtc
            // Already on the call screen.
            if (router.screen == Screen.Call) return@onRtc
            val callId = payload.optString("call_id", "")
            val fromId = payload.optString("from", "")
            val inner = payload.optJSONObject("payload") ?: payload
            val isVideo = inner.optBoolean("video", false)
            val nextKind = if (isVideo) CallKind.Video else CallKind.Voice
            // Skip offers for calls that already finished.
            if (callId.isNotEmpty() && IncomingCallNotifier.isFinished(callId)) return@onRtc
            val displayName = IncomingCallNotifier.displayName(payload)
            // Dispatch on the main thread.
            Handler(Looper.getMainLooper()).post {
                router.acceptIncomingCall(
                    callId = callId,
                    peerRouteId = fromId,
                    kind = nextKind,
                    displayName = displayName,
                    remoteOffer = inner,
                )
            }
        }
    }

    /** Unsubscribes the listener and forgets the bound router. */
    fun detach() {
        unsubscribe?.invoke()
        unsubscribe = null
        boundRouter = null
    }
}
