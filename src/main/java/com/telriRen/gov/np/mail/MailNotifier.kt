package com.telriRen.gov.np.mail

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.telriRen.gov.np.MainActivity
import com.telriRen.gov.np.R
import org.json.JSONObject

/**
 * Mail notifications. Content is user-controlled (see [MailPrefs]):
 *
 *  - Generic ("Open Mail to read it") unless the user turned on previews.
 *  - Per-thread notification IDs collapsed under a group summary so several senders don't stack.
 *  - Skipped when the thread or its mailbox is currently open (via [MailRepo]'s foreground state),
 *    and when the notification permission is missing.
 */
object MailNotifier {
    const val CHANNEL_ID = "diginpl_mail"
    const val EXTRA_THREAD = "open_mail_thread"
    private const val GROUP = "diginpl.mail"
    // Group summary id; per-thread ids start at 7100.
    private const val SUMMARY_ID = 7_000

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as is, so this runs on every post at little cost.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Mail", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "New email in your @mailhost.example inbox."
                setShowBadge(true)
            },
        )
    }

    /**
     * Before API 33 notification permission is granted at install, so only newer devices are
     * checked.
     */
    private fun canNotify(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ActivityCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun post(ctx: Context, type: String, o: JSONObject) {
        // Both spellings of the event type are accepted. Any other type is ignored.
        if (type != "mail-new" && type != "mail.new") return
        // The fields may sit under "payload" or at the top level.
        val p = o.optJSONObject("payload") ?: o
        // Ids outside 1 to 128 characters of this set drop the notification entirely, since the id
        // goes into the launch intent.
        val threadId = MailParse.str(p, "thread_id", "threadId")?.takeIf { it.matches(Regex("^[A-Za-z0-9._:@-]{1,128}$")) } ?: return
        val mailboxId = MailParse.str(p, "mailbox_id", "mailbox") ?: "inbox"
        // Honour foreground suppression — the user is already looking at this thread or mailbox.
        if (MailRepo.mailVisible) {
            // Aliases let a thread that is open under another id still suppress its notification.
            if (MailRepo.foregroundThreadId == threadId || MailRepo.foregroundThreadAliases.contains(threadId)) return
            val box = MailRepo.foregroundMailbox
            // A payload can omit mailbox_id. Keep suppression for the visible inbox, but never
            // suppress a delivery into another mailbox.
            if (box != null && (box.matches(mailboxId) ||
                    box.role == "inbox" && MailParse.str(p, "mailbox_id", "mailbox") == null)
            ) return
        }
        if (!canNotify(ctx)) return
        ensureChannel(ctx)

        // Caps keep notification text bounded whatever the sender supplied.
        val fromName = (MailParse.str(p, "from_name") ?: MailParse.str(p, "from_email") ?: "someone").take(60)
        val subject = (MailParse.str(p, "subject_preview", "subject") ?: "(no subject)").take(160)
        val snippet = MailParse.str(p, "snippet")?.take(300)
        val unverified = MailParse.bool(p, "unverified_sender") == true
        val unreadTotal = MailParse.int(p, "unread_total", "unreadTotal")
        val showPreview = MailPrefs.previewsEnabled(ctx)

        // Per-thread content (can expose subject/snippet) — respects the user's preview choice.
        val body = if (showPreview) (subject) else "Open Mail to read it."
        // With previews off or no snippet, the expanded view shows the same text as the collapsed
        // one, so the subject never appears when previews are off.
        val big = if (showPreview && !snippet.isNullOrBlank()) "$subject\n$snippet" else body

        val open = Intent(ctx, MainActivity::class.java).apply {
            putExtra(EXTRA_THREAD, threadId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code is per thread, so each thread keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT doesn't overwrite another thread's EXTRA_THREAD.
        val pi = PendingIntent.getActivity(ctx, threadId.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val notification: Notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle("New email from $fromName" + if (unverified) " (unverified)" else "")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(big))
            .setCategory(NotificationCompat.CATEGORY_EMAIL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            // What the lock screen shows — always the generic, content-free version.
            .setPublicVersion(
                NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher_foreground)
                    .setContentTitle("DigiNepal Mail")
                    .setContentText("New email")
                    .build(),
            )
            .setAutoCancel(true)
            .setGroup(GROUP)
            .setContentIntent(pi)
            .apply { if (unreadTotal != null && unreadTotal > 0) setNumber(unreadTotal) }
            .build()

        // Group summary (roll-up). Shows only the unread count; never names senders.
        val summaryPi = PendingIntent.getActivity(
            ctx, SUMMARY_ID,
            Intent(ctx, MainActivity::class.java).apply {
                putExtra(EXTRA_THREAD, "")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val summary = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle("DigiNepal Mail")
            .setContentText(if (unreadTotal != null && unreadTotal > 0) "$unreadTotal unread" else "New email")
            .setGroup(GROUP)
            .setGroupSummary(true)
            .setContentIntent(summaryPi)
            .setAutoCancel(true)
            .apply { if (unreadTotal != null && unreadTotal > 0) setNumber(unreadTotal) }
            .build()

        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // notifId yields 7100 to 72635 (7100 + 0xFFFF), so a thread notification never takes
            // SUMMARY_ID's slot. The child is posted before the summary so the group has a member.
            nm.notify(notifId(threadId), notification)
            nm.notify(SUMMARY_ID, summary)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS got revoked between canNotify() and here.
        }
    }

    /** Each thread gets its own stable ID (not one shared slot). */
    private fun notifId(threadId: String): Int = 7100 + (threadId.hashCode() and 0xFFFF)

    fun cancel(ctx: Context, threadId: String) {
        // Failures are swallowed because cancelling is best-effort.
        runCatching { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notifId(threadId)) }
    }

    /** Clear every mail notification + the summary. */
    fun cancelAll(ctx: Context) {
        runCatching {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (n in nm.activeNotifications) {
                // Only notifications in this group are cleared. Other app notifications stay.
                if (n.notification.group == GROUP) nm.cancel(n.id)
            }
        }
    }
}
