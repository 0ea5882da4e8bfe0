/*
 * Builds and posts the SMS inbox notifications and creates the two channels they use. Each item's
 * per-transaction, added and failed notifications share one ID derived from its hash, so each
 * replaces the last and cancel(hash) removes whichever is showing. The daily digest uses its own
 * fixed ID on the low-importance channel. Tapping a notification opens MainActivity at the review,
 * while the two action buttons broadcast the hash and kind to SmsActionReceiver. Every post first
 * checks that notifications are enabled, and notify or cancel failures are caught and dropped.
 */
package com.telriRen.gov.np.smsimport

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.telriRen.gov.np.MainActivity
import com.telriRen.gov.np.R
import com.telriRen.gov.np.core.nl

/**
 * Notifications for the SMS inbox.
 *
 *  * [transaction] — a new transaction arrived, with Mark as Expense / Income action buttons.
 *  * [daily] — a single digest of what is pending and what was spent today.
 *
 * Posting no-ops if notifications are not allowed.
 */
object SmsNotify {
    /**
     * Channel used by transaction, added and failed.
     */
    const val CHANNEL_TX = "sms_import_tx"
    const val CHANNEL_DAILY = "sms_import_daily"

    /** Extra key set on the MainActivity intent to open the review. */
    const val EXTRA_OPEN = "open_sms_import"
    /**
     * Extra carrying the item's hash to SmsActionReceiver, which needs it to find the item.
     */
    const val EXTRA_HASH = "sms_hash"
    /**
     * Extra carrying "expense" or "income" to SmsActionReceiver.
     */
    const val EXTRA_KIND = "sms_kind"

    /**
     * Safe to call more than once, because a channel is created only when it does not exist yet.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_TX) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_TX,
                    "Spends from bank SMS",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description =
                        "A bank or wallet SMS was read on this phone. Mark it as expense or income."
                },
            )
        }
        if (nm.getNotificationChannel(CHANNEL_DAILY) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_DAILY,
                    "Daily spending summary",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
    }

    /**
     * Reads the first six hash characters as hex, so "00a1f3…" gives 0x5300000 + 0xA1F3. Six hex
     * digits reach at most 0xFFFFFF, so the sum fits in an Int. Any prefix that does not parse as
     * hex maps to 0x5300000.
     */
    private fun id(hash: String): Int = 0x5300000 + (hash.take(6).toIntOrNull(16) ?: 0)

    /**
     * All notifications share this one PendingIntent because the request code is fixed.
     * FLAG_UPDATE_CURRENT refreshes its extras, which never differ anyway.
     */
    private fun openIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            putExtra(EXTRA_OPEN, "review")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            ctx,
            0x5301,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun action(ctx: Context, hash: String, kind: String): PendingIntent {
        val intent = Intent(ctx, SmsActionReceiver::class.java)
            .putExtra(EXTRA_HASH, hash)
            .putExtra(EXTRA_KIND, kind)
        // PendingIntents that differ only in extras count as the same intent, so expense and
        // income need different request codes. With id × 2 + 0 or 1, the highest value, 0x62FFFFF
        // × 2 + 1, still fits in an Int.
        return PendingIntent.getBroadcast(
            ctx,
            id(hash) * 2 + if (kind == "income") 1 else 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun canPost(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    fun title(item: InboxItem): String {
        val amt = SmsMoney.format(item.amountPaisa)
        // Falls back to the bank name when no merchant was found.
        val place = item.merchant ?: item.bank
        // Any direction other than "debit" is worded as a credit.
        return if (item.direction == "debit") {
            nl("$amt debited at $place", "$place मा $amt खर्च")
        } else {
            nl("$amt credited from $place", "$place बाट $amt जम्मा")
        }
    }

    /** A new transaction, with Mark as Expense / Income action buttons. */
    fun transaction(ctx: Context, item: InboxItem) {
        if (!canPost(ctx)) return
        ensureChannels(ctx)
        // The label is fetched with ne = false, so the suggested category is shown in the English
        // form in both wordings.
        val suggestion = SmsCategories.label(item.category, ne = false)
        val n = NotificationCompat.Builder(ctx, CHANNEL_TX)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title(item))
            .setContentText(
                nl(
                    "Suggested: $suggestion · tap to review",
                    "सुझाव: $suggestion · हेर्न ट्याप गर्नुहोस्",
                ),
            )
            .setContentIntent(openIntent(ctx))
            .setAutoCancel(true)
            .addAction(0, nl("Mark as Expense", "खर्च"), action(ctx, item.hash, "expense"))
            .addAction(0, nl("Income", "आम्दानी"), action(ctx, item.hash, "income"))
            .build()
        // Posted under the item's ID, so a later added or failed notice for the same hash replaces
        // this one.
        runCatching { NotificationManagerCompat.from(ctx).notify(id(item.hash), n) }
    }

    /**
     * Brief confirmation after the transaction was accepted into Workspace finance.
     */
    fun added(ctx: Context, item: InboxItem, kind: String) {
        if (!canPost(ctx)) return
        val kindLabel = if (kind == "expense") nl("Expense", "खर्च") else nl("Income", "आम्दानी")
        // Labels the category after fitting it to the chosen kind, so the shown category matches
        // the expense or income choice.
        val cat = SmsCategories.label(SmsCategories.fit(item.category, kind), ne = false)
        // setTimeoutAfter(6000) removes this confirmation after six seconds.
        val n = NotificationCompat.Builder(ctx, CHANNEL_TX)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(nl("Added to Workspace finance", "वर्कस्पेस वित्तमा थपियो"))
            .setContentText("${SmsMoney.format(item.amountPaisa)} · $kindLabel · $cat")
            .setTimeoutAfter(6000)
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(ctx).notify(id(item.hash), n) }
    }

    /**
     * Tells the user the item could not be added and is still waiting in To review.
     */
    fun failed(ctx: Context, item: InboxItem) {
        if (!canPost(ctx)) return
        // Keeps the item's title and opens the review on tap, so the user can finish the item by
        // hand.
        val n = NotificationCompat.Builder(ctx, CHANNEL_TX)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title(item))
            .setContentText(
                nl(
                    "Couldn't add right now. It's waiting in To review.",
                    "अहिले थप्न सकिएन। 'हेर्न बाँकी' मा छ।",
                ),
            )
            .setContentIntent(openIntent(ctx))
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(ctx).notify(id(item.hash), n) }
    }

    /** The daily digest. Skips posting entirely when there is nothing to say. */
    fun daily(ctx: Context, pending: Int, spentToday: Long) {
        if (!canPost(ctx)) return
        // When nothing is pending and nothing was spent, nothing is posted. For example, pending =
        // 2 with some spending gives "2 to review · … spent today".
        if (pending == 0 && spentToday == 0L) return
        ensureChannels(ctx)
        val parts = buildList {
            if (pending > 0) add(nl("$pending to review", "$pending हेर्न बाँकी"))
            if (spentToday > 0) add(nl("${SmsMoney.format(spentToday)} spent today", "आज ${SmsMoney.format(spentToday)} खर्च"))
        }
        val n = NotificationCompat.Builder(ctx, CHANNEL_DAILY)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(nl("Today's spending from bank SMS", "बैंक SMS बाट आजको खर्च"))
            .setContentText(parts.joinToString(" · "))
            .setContentIntent(openIntent(ctx))
            .setAutoCancel(true)
            .build()
        // The fixed ID 0x5302 lies below the per-item range starting at 0x5300000, so the digest
        // never collides with an item's ID. Each new digest replaces the previous one.
        runCatching { NotificationManagerCompat.from(ctx).notify(0x5302, n) }
    }

    /**
     * Returns the Result so callers can see a failed cancel. cancelAll ignores it.
     */
    fun cancel(ctx: Context, hash: String): Result<Unit> =
        runCatching { NotificationManagerCompat.from(ctx).cancel(id(hash)) }

    /**
     * Cancels the review notification of each item and the daily digest notification.
     */
    fun cancelAll(ctx: Context, items: List<InboxItem>) {
        items.forEach { cancel(ctx, it.hash) }
        runCatching { NotificationManagerCompat.from(ctx).cancel(0x5302) }
    }
}
