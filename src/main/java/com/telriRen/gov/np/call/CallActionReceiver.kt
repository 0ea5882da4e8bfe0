package com.telriRen.gov.np.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles the Decline button on the incoming-call notification without opening the app. */
class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != "com.telriRen.gov.np.call.DECLINE") return
    val callId = intent.getStringExtra("call_id").orEmpty()
    val peerId = intent.getStringExtra("call_peer_id").orEmpty()
    if (callId.isEmpty()) return
    IncomingCallNotifier.decline(context, callId, peerId)
    // The call screen ringing for it ends too.
    com.telriRen.gov.np.core.Realtime.dispatchRtc("rtc-end", org.json.JSONObject().put("call_id", callId).put("from", peerId).put("payload", org.json.JSONObject().put("reason", "declined")))
  }
}
