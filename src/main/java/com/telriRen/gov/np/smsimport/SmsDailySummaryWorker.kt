package com.telriRen.gov.np.smsimport

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Daily summary, scheduled for 8 PM Nepal time. Counts the inbox and asks
 * SmsNotify to post the rollup with today's debits. No-ops if capture or the
 * daily summary is off.
 */
class SmsDailySummaryWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val state = SmsImport.load(applicationContext)
        if (!state.enabled || !state.dailySummary) return Result.success()
        val today = SmsParser.nepalDate(System.currentTimeMillis()).toString()
        val pending = state.inbox.size
        // A day with no recorded debits reports 0.
        val spent = state.dailyDebits[today] ?: 0L
        SmsNotify.daily(applicationContext, pending, spent)
        return Result.success()
    }

    companion object {
        private const val NAME = "sms_import_daily"

        /** Aim the first run at the next 20:00 Kathmandu, then repeat every 24h. */
        fun schedule(ctx: Context) {
            val tz = ZoneId.of("Asia/Kathmandu")
            val now = LocalDateTime.now(tz)
            var next = now.withHour(20).withMinute(0).withSecond(0).withNano(0)
            // If 20:00 today is now or already past, aim at tomorrow instead; e.g. at 20:30 the
            // delay is 23h30m, 1410 minutes.
            if (!next.isAfter(now)) next = next.plusDays(1)
            val delayMin = Duration.between(now, next).toMinutes()
            val req = PeriodicWorkRequest.Builder(SmsDailySummaryWorker::class.java, 24, TimeUnit.HOURS)
                .setInitialDelay(delayMin, TimeUnit.MINUTES).build()
            // UPDATE keeps a single chain under NAME, so calling schedule again does not add a
            // second daily run.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }

        /** Cancel by name. Safe to call even if the work was never enqueued. */
        fun cancel(ctx: Context) {
            runCatching { WorkManager.getInstance(ctx).cancelUniqueWork(NAME) }
        }
    }
}
