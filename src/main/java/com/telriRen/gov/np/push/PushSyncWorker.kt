package com.telriRen.gov.np.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telriRen.gov.np.R
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.ChatWire
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.SessionSecret
import java.util.concurrent.TimeUnit

/**
 * Background catch-up while the Realtime socket is down: every 15 minutes (network permitting)
 * pulls the thread list and notifies threads with unread messages newer than the last check.
 */
class PushSyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A live socket delivers its own notifications; just move the mark past them.
        if (Realtime.isConnected) {
            prefs.edit().putLong(KEY_LAST_TS, now).apply()
            return Result.success()
        }
        // In a cold process the session is restored the way Router restores it.
        val userId = ctx.getSharedPreferences("diginpl", Context.MODE_PRIVATE).getString("userId", "").orEmpty()
        if (Api.sessionToken.isNullOrEmpty()) {
            Api.sessionToken = SessionSecret.read(ctx)
                ?: ctx.getSharedPreferences("diginpl", Context.MODE_PRIVATE).getString("sessionToken", null)
        }
        if (userId.isEmpty() || Api.sessionToken.isNullOrEmpty()) return Result.success()

        val threads = try {
            Api.threads(userId)
        } catch (_: Throwable) {
            return Result.retry()
        }
        val lastTs = prefs.getLong(KEY_LAST_TS, now)
        ChatSafety.init(ctx)
        val fresh = threads.filter {
            it.unread > 0 && it.last_ts > lastTs && it.last_from != userId &&
                !ChatSafety.isMuted(it.peer_id) && !ChatSafety.isQuiet(it.peer_id)
        }
        if (fresh.isNotEmpty() && canNotify(ctx)) fresh.forEach { notify(ctx, it) }
        prefs.edit().putLong(KEY_LAST_TS, maxOf(lastTs, threads.maxOfOrNull { it.last_ts } ?: lastTs)).apply()
        return Result.success()
    }

    private fun notify(ctx: Context, t: Api.ThreadSummary) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(MESSAGES_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(MESSAGES_CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "New chat messages."
                    enableLights(true); enableVibration(true)
                },
            )
        }
        val text = when {
            t.last_body.startsWith("E2E:") -> "New encrypted message"
            else -> ChatWire.displayText(t.last_body)
        }
        // Tap opens the chat screen, as for live message notifications.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
            putExtra("initial_screen", "chat")
            putExtra("chat_id", t.peer_id)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val b = NotificationCompat.Builder(ctx, MESSAGES_CHANNEL_ID)
            .setContentTitle(prettyName(t.peer_id))
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setNumber(t.unread.toInt())
        if (open != null) {
            b.setContentIntent(
                PendingIntent.getActivity(
                    ctx, t.peer_id.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        // One entry per thread (id band 3000..7095), refreshed by later catch-ups.
        try {
            nm.notify(3000 + (t.peer_id.hashCode() and 0xFFF), b.build())
        } catch (_: SecurityException) {
        }
    }

    // Same naming as the live message notifications.
    private fun prettyName(userId: String): String = when {
        userId.startsWith("peer.") -> userId.removePrefix("peer.")
        userId.startsWith("officer.") -> "Member"
        else -> userId
    }

    private fun canNotify(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ActivityCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val WORK_NAME = "diginpl.push.sync"
        // Shared with DigiNPLMessagingService, whose unregister clears it.
        private const val PREFS = "diginpl.push"
        private const val KEY_LAST_TS = "sync_last_ts"
        private const val MESSAGES_CHANNEL_ID = "telriren_messages"

        /** Arms the periodic catch-up (kept if already armed); the first check counts from now. */
        fun schedule(ctx: Context) {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (!prefs.contains(KEY_LAST_TS)) prefs.edit().putLong(KEY_LAST_TS, System.currentTimeMillis()).apply()
            val req = PeriodicWorkRequestBuilder<PushSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        /** Stops the catch-up (sign-out). */
        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME)
        }
    }
}
