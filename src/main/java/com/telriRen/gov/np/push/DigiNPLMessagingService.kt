package com.telriRen.gov.np.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.telriRen.gov.np.MainActivity
import com.telriRen.gov.np.R
import com.telriRen.gov.np.call.IncomingCallNotifier
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.ChatWire
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.jhalak.JhalakUploads
import com.telriRen.gov.np.mail.MailNotifier
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.notes.ReminderAlarms
import org.json.JSONObject

/**
 * Subscribes to Realtime events (chat messages, calls, reminders, mail,
 * loan notices, Jhalak) and raises local Android notifications via
 * NotificationCompat. Token "registration" simply attaches the listeners.
 */
object DigiNPLMessagingService {

    private const val TAG = "NCPush"
    private const val PREFS = "diginpl.push"
    const val MESSAGES_CHANNEL_ID = "telriren_messages"

    // Retired foreground channel id — deleted in ensureChannels.
    const val FOREGROUND_CHANNEL_ID = "telriren_foreground"

    /** Incoming-call ring channel (see [IncomingCallNotifier]). */
    const val CALLS_CHANNEL_ID = "diginepal_calls_ring_v1"

    private var attached = false
    private lateinit var app: Context

    // Unsubscribers for every Realtime listener we attach.
    private var msgUnsub: (() -> Unit)? = null
    private var rtcUnsub: (() -> Unit)? = null
    private var mailUnsub: (() -> Unit)? = null
    private var loanUnsub: (() -> Unit)? = null
    private var jhalakUnsub: (() -> Unit)? = null
    private var reminderUnsub: (() -> Unit)? = null

    /** Call once the session is authed and the Realtime socket is connecting.
     *  Attaches the notification listeners (idempotent) and ensures channels. */
    fun start(ctx: Context) {
        // This is reassigned on every call, and it must be set before any listener fires because
        // every handler reads it.
        app = ctx.applicationContext

        // The flag is set before wiring so a repeated start never subscribes twice. The channels
        // and listeners are set up only on the first call.
        if (!attached) {
            attached = true
            ensureChannels()
            wireListeners()
            Log.i(TAG, "push listeners attached")
        }
        // Re-arm the background catch-up on every start.
        PushSyncWorker.schedule(app)
    }

    /** Makes sure the listeners are attached. */
    fun registerCachedToken(ctx: Context) = start(ctx)

    /** Clears the push prefs and cancels the background catch-up. */
    fun unregister(ctx: Context) {
        // Only the prefs and the worker are cleared. The listeners and the attached flag stay as
        // they are, so a later start does not wire them again.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        PushSyncWorker.cancel(ctx.applicationContext)
    }

    private fun wireListeners() {
        // Secret-Notes reminders delivered over Realtime.
        reminderUnsub = Realtime.onReminderDue { o ->
            val id = o.optString("id")
            if (id.isEmpty()) return@onReminderDue
            ReminderAlarms.fire(
                app, id, o.optLong("due_ms"),
                o.optString("notify_text", "Reminder"),
                o.optString("linked_note_id").let { if (it.isBlank() || it == "null") null else it },
            )
        }

        // Window settings + group mutes drive the notification gate.
        ChatSafety.init(app)
        // ChatSafety is bound to a user only once the own id is known. With an empty id, only init
        // has run.
        if (Realtime.myId.isNotEmpty()) {
            ChatSafety.attach(Realtime.myId, app)
            ChatSafety.refresh()
        }

        msgUnsub = Realtime.onMessage { m ->
            if (m.outgoing) return@onMessage
            // Direct messages have no group, so the sender id is what the mute and quiet checks
            // use.
            val gid = m.groupId ?: m.from
            // Skip the native notification while quiet hours or a mute is on.
            if (!ChatSafety.isMuted(gid) && !ChatSafety.isQuiet(gid)) {
                postMessageNotification(m)
            }
        }
        rtcUnsub = Realtime.onRtc { type, payload ->
            when (type) {
                "rtc-offer" -> postCallNotification(payload)
                // Dismiss the ringing UI if the caller hung up or the call was answered.
                "rtc-answer", "rtc-end" ->
                    IncomingCallNotifier.onRemoteSignal(app, type, payload)
            }
        }
        // Internal mail — state repo + OS notification.
        MailRepo.attach(app)
        mailUnsub = Realtime.onMail { type, p -> MailNotifier.post(app, type, p) }
        // Card-loan approvals/declines.
        loanUnsub = Realtime.onLoanNotice { p -> LoanNotifier.post(app, p) }
        // Jhalak upload lifecycle and live notices.
        jhalakUnsub = Realtime.onJhalak { type, p ->
            when (type) {
                "jhalak.ready" ->
                    JhalakUploads.notifyNotice(
                        app, "Jhalak", "Your upload is ready to watch.")
                "jhalak.failed" -> {
                    // A blank reason adds nothing. A reason such as "too long" becomes "Your
                    // upload couldn't be processed. too long".
                    val r = p.optString("reason").takeIf { it.isNotBlank() }
                    JhalakUploads.notifyNotice(
                        app, "Jhalak",
                        "Your upload couldn't be processed.${r?.let { " $it" } ?: ""}")
                }
                // Someone you follow just went live — tap opens that live session.
                "jhalak.live" -> postJhalakLive(p)
            }
        }
    }

    /** Posts a "is live on Jhalak" notice on the messages channel. */
    private fun postJhalakLive(p: JSONObject) {
        if (!canNotify()) return
        val liveId = p.optString("live_id"); if (liveId.isEmpty()) return
        // The name is capped at 60 characters and the title at 120. A blank name falls back to the
        // generic wording.
        val who = p.optString("name").trim().take(60).ifEmpty { "Someone you follow" }
        val title = p.optString("title").trim().take(120)
        val intent = Intent(app, MainActivity::class.java).apply {
            putExtra("jhalak_live_id", liveId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Stable request code per live id: re-notifying refreshes the entry
        // instead of stacking a new PendingIntent.
        val pi = PendingIntent.getActivity(
            app, liveId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val body = "$who is live on Jhalak"
        val b = NotificationCompat.Builder(app, MESSAGES_CHANNEL_ID)
            .setContentTitle("Jhalak")
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
        // The title is shown only in the expanded view, under the one-line body.
        if (title.isNotEmpty()) {
            b.setStyle(NotificationCompat.BigTextStyle().bigText("$body\n$title"))
        }
        // The id is 5000 plus the low 12 bits of the hash, so it always falls in 5000..9095 and is
        // never negative. For example, a hash of -1 gives 5000 + 4095 = 9095. Distinct live ids
        // whose hashes share those bits use the same entry.
        try {
            // Id band 5000+ keyed by the live id, so the same live session
            // refreshes its own entry.
            (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(5000 + (liveId.hashCode() and 0xFFF), b.build())
        } catch (se: SecurityException) {
            Log.w(TAG, "notify denied: ${se.message}")
        }
    }

    /**
     * Each chat message takes a fresh id, so messages stack rather than replace each other. The
     * counter lives only in memory and restarts at 2000 with the process.
     */
    private var msgIdCounter = 2000

    private fun postMessageNotification(m: Realtime.ChatMessage) {
        if (!canNotify()) return
        // Encrypted bodies reveal nothing in the banner; others are decoded
        // for display.
        val text = when {
            m.body.startsWith("E2E:") -> "New encrypted message"
            else -> ChatWire.displayText(m.body)
        }
        // Tap opens the chat screen.
        val intent = Intent(app, MainActivity::class.java).apply {
            putExtra("initial_screen", "chat")
            putExtra("chat_id", m.groupId ?: m.from)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            app, m.id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(app, MESSAGES_CHANNEL_ID)
            .setContentTitle(prettyName(m.from))
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pi)
            .build()
        try {
            (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(msgIdCounter++, n)
        } catch (se: SecurityException) {
            Log.w(TAG, "notify denied: ${se.message}")
        }
    }

    /** An `rtc-offer` arrived — hand it to [IncomingCallNotifier.onOffer]. */
    private fun postCallNotification(payload: JSONObject) {
        // Without the notification permission, the offer is dropped and no ringing UI is raised.
        if (!canNotify()) return
        IncomingCallNotifier.onOffer(app, payload)
    }

    private fun prettyName(userId: String): String = when {
        // "peer.x7" is shown as "x7", and every "officer." id collapses to "Member".
        userId.startsWith("peer.") -> userId.removePrefix("peer.")
        userId.startsWith("officer.") -> "Member"
        else -> userId
    }

    private fun canNotify(): Boolean {
        // Before API 33, posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ActivityCompat.checkSelfPermission(
            app, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun ensureChannels() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Delete the retired foreground-service channel; failures are ignored.
        runCatching { nm.deleteNotificationChannel(FOREGROUND_CHANNEL_ID) }
        // The channel is created only if it is missing, so settings the user has changed are kept.
        // Its importance cannot be raised later from here.
        if (nm.getNotificationChannel(MESSAGES_CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                MESSAGES_CHANNEL_ID,
                "Messages",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "New chat messages."
                enableLights(true); enableVibration(true)
            }
            nm.createNotificationChannel(ch)
        }
        // Incoming-call ring channel.
        IncomingCallNotifier.ensureChannel(app)
    }

}
