package com.telriRen.gov.np.call

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.telriRen.gov.np.MainActivity
import com.telriRen.gov.np.R

/**
 * Ongoing-call foreground service.
 *
 * Keeps the app alive while a call is active, showing a plain "call in progress"
 * notification. Started when a call goes active, stopped when it ends.
 */
class CallForegroundService : Service() {

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false
    val name = intent?.getStringExtra(EXTRA_NAME)?.takeIf { it.isNotBlank() } ?: "DigiNepal"

    val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (mgr.getNotificationChannel(CHANNEL) == null) {
      val ch = NotificationChannel(CHANNEL, "Ongoing call", NotificationManager.IMPORTANCE_LOW).apply {
        setShowBadge(false)
      }
      mgr.createNotificationChannel(ch)
    }

    // Tapping the notification brings the app back to the in-call UI.
    val open = Intent(this, MainActivity::class.java).addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
    )
    val contentIntent = PendingIntent.getActivity(
      this, 1201, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val notification = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.mipmap.ic_launcher_foreground)
      .setContentTitle(name)
      .setContentText(if (video) "Video call in progress" else "Call in progress")
      .setOngoing(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setContentIntent(contentIntent)
      .build()

    // Microphone always; camera only for video calls when the camera permission is granted.
    val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      var t = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      if (video && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
      ) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
      t
    } else {
      0
    }
    try {
      ServiceCompat.startForeground(this, NOTIF_ID, notification, fgsType)
    } catch (_: Throwable) {
      // Drop the service instead of crashing the call.
      stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val CHANNEL = "diginpl_call_ongoing"
    private const val NOTIF_ID = 1201
    private const val EXTRA_VIDEO = "video"
    private const val EXTRA_NAME = "name"

    /** Start only if the microphone permission is granted. */
    fun start(ctx: Context, peerName: String, video: Boolean) {
      if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        return
      }
      val intent = Intent(ctx, CallForegroundService::class.java)
        .putExtra(EXTRA_VIDEO, video)
        .putExtra(EXTRA_NAME, peerName)
      runCatching { ContextCompat.startForegroundService(ctx, intent) } // never crash on FGS start
    }

    fun stop(ctx: Context) {
      runCatching { ctx.stopService(Intent(ctx, CallForegroundService::class.java)) }
    }
  }
}
