package com.telriRen.gov.np.call

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import com.telriRen.gov.np.R
import com.telriRen.gov.np.core.Realtime
import org.json.JSONObject

/**
 * Incoming-call notification: a full-screen, ringing notification for each `rtc-offer`, with an
 * Answer action (opens the app) and a Decline action (broadcast to [CallActionReceiver]).
 */
object IncomingCallNotifier {

    private const val TAG = "NCCallRing"
    const val CHANNEL_ID = "diginepal_calls_ring_v1"
    const val ACTION_DECLINE = "com.telriRen.gov.np.call.DECLINE"
    const val EXTRA_CALL_ID = "call_id"
    const val EXTRA_PEER_ID = "call_peer_id"

    // One incoming call rings at a time, so one notification slot.
    private const val NOTIF_ID = 4100

    // The call currently ringing ("" when none).
    @Volatile
    private var ringingCallId: String = ""
    // Its offer frame, for an Answer that opens the app without it.
    @Volatile
    private var ringingOffer: JSONObject? = null

    // Ids of calls that ended or were declined, newest last; capped so it cannot grow forever.
    private val finished = LinkedHashSet<String>()
    private const val FINISHED_MAX = 64

    /** Creates the ring channel (high importance, ring sound) if it is missing. */
    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val sound = Uri.parse("android.resource://${ctx.packageName}/${R.raw.diginepal_ring}")
        val ch = NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Rings for incoming voice and video calls."
            setSound(
                sound,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            enableVibration(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ch)
    }

    /** An `rtc-offer` frame arrived: ring with a full-screen notification. */
    fun onOffer(ctx: Context, payload: JSONObject) {
        val callId = payload.optString("call_id")
        val peerId = payload.optString("from")
        // Offers without a call id cannot be answered or declined; finished calls never ring again.
        if (callId.isEmpty() || isFinished(callId)) return
        val inner = payload.optJSONObject("payload") ?: payload
        val video = inner.optBoolean("video", false)
        val name = displayName(payload)
        ensureChannel(ctx)

        val answer = launchIntent(ctx)?.apply {
            putExtra("initial_screen", "call")
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_PEER_ID, peerId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val answerPi = answer?.let {
            PendingIntent.getActivity(
                ctx, callId.hashCode(), it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val decline = Intent(ctx, CallActionReceiver::class.java).apply {
            action = ACTION_DECLINE
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_PEER_ID, peerId)
        }
        val declinePi = PendingIntent.getBroadcast(
            ctx, callId.hashCode(), decline,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val b = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(name)
            .setContentText(if (video) "Incoming video call" else "Incoming voice call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .addAction(0, "Decline", declinePi)
        if (answerPi != null) {
            b.setContentIntent(answerPi)
                .setFullScreenIntent(answerPi, true)
                .addAction(0, "Answer", answerPi)
        }
        ringingCallId = callId
        ringingOffer = payload
        try {
            // Insistent: the channel's ring sound repeats until the notification is cancelled.
            val n = b.build().apply { flags = flags or android.app.Notification.FLAG_INSISTENT }
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, n)
        } catch (se: SecurityException) {
            Log.w(TAG, "notify denied: ${se.message}")
        }
    }

    /** `rtc-answer` (taken elsewhere) or `rtc-end` (caller hung up): stop ringing for that call. */
    fun onRemoteSignal(ctx: Context, type: String, payload: JSONObject) {
        val callId = payload.optString("call_id")
        if (type == "rtc-end" && callId.isNotEmpty()) markFinished(callId)
        // A signal for another call leaves the current ring alone.
        if (callId.isNotEmpty() && ringingCallId.isNotEmpty() && callId != ringingCallId) return
        stopRinging(ctx)
    }

    /** Decline from the notification: tell the caller, remember the call as finished, stop ringing. */
    fun decline(ctx: Context, callId: String, peerId: String) {
        if (peerId.isNotEmpty()) {
            Realtime.sendRtc("rtc-end", peerId, callId, JSONObject().put("reason", "declined"))
        }
        markFinished(callId)
        if (ringingCallId.isEmpty() || ringingCallId == callId) stopRinging(ctx)
    }

    /** The offer frame of [callId] while it rings, else null. */
    fun ringingOffer(callId: String?): JSONObject? = ringingOffer?.takeIf { callId == ringingCallId }

    /** True once [callId] ended or was declined. */
    fun isFinished(callId: String): Boolean = synchronized(finished) { callId in finished }

    /** The caller's name from the offer frame, else the caller's id. */
    fun displayName(payload: JSONObject): String {
        val inner = payload.optJSONObject("payload")
        val name = payload.optString("display_name").ifBlank { inner?.optString("display_name").orEmpty() }
        if (name.isNotBlank()) return name.trim().take(60)
        val from = payload.optString("from")
        return when {
            from.startsWith("peer.") -> from.removePrefix("peer.")
            from.isNotBlank() -> from
            else -> "Incoming call"
        }
    }

    /** Lets the call screen show over the lock screen and wake the display while [on]. */
    fun showOverLockScreen(activity: Activity, on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(on)
            activity.setTurnScreenOn(on)
        } else {
            @Suppress("DEPRECATION")
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (on) activity.window.addFlags(flags) else activity.window.clearFlags(flags)
        }
    }

    private fun markFinished(callId: String) {
        if (callId.isEmpty()) return
        synchronized(finished) {
            finished.add(callId)
            while (finished.size > FINISHED_MAX) finished.remove(finished.first())
        }
    }

    private fun stopRinging(ctx: Context) {
        ringingCallId = ""
        ringingOffer = null
        CallRinger.stop()
        runCatching {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)
        }
    }

    // The app's launcher activity (MainActivity).
    private fun launchIntent(ctx: Context): Intent? =
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
}
