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
import com.telriRen.gov.np.R
import com.telriRen.gov.np.workspace.LoanMath
import org.json.JSONObject

/** Turns a realtime `loan-notice` frame into a notification that opens Loans (at the loan). */
object LoanNotifier {

    private const val TAG = "NCLoan"
    const val CHANNEL_ID = "diginpl_loans"

    fun post(ctx: Context, o: JSONObject) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val loanId = o.optString("loan_id").takeIf { it.isNotBlank() && it != "null" }
        // LOAN_ACK notices ask the user to acknowledge, so the loan opens on its acknowledge step.
        val ack = LoanMath.noticeCategory(
            o.optString("kind").ifEmpty { null },
            o.optString("category").ifEmpty { null },
        ) == "LOAN_ACK"
        val title = o.optString("title").trim().take(120).ifEmpty { "Loans" }
        val text = o.optString("body").ifBlank { o.optString("text") }.trim().take(300)
        ensureChannel(ctx)

        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
            putExtra("initial_screen", "loans")
            loanId?.let { putExtra("loan_id", it) }
            putExtra("loan_ack", ack)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // One entry per loan: a newer notice about the same loan replaces the older one.
        val key = loanId ?: "loans"
        val b = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        if (open != null) {
            b.setContentIntent(
                PendingIntent.getActivity(
                    ctx, key.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        try {
            // Id band 6000..10095 keyed by the loan id.
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(6000 + (key.hashCode() and 0xFFF), b.build())
        } catch (se: SecurityException) {
            Log.w(TAG, "notify denied: ${se.message}")
        }
    }

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Loans", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Loan approvals, declines and acknowledgement requests."
            },
        )
    }
}
