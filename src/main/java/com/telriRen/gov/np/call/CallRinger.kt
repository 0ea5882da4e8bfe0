package com.telriRen.gov.np.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.telriRen.gov.np.R

/** Loops the ring tone (`R.raw.diginepal_ring`) and vibrates while an incoming call rings. */
object CallRinger {

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    /** Starts ringing; a second start while ringing does nothing. Silent mode rings not at all,
     *  vibrate mode only vibrates. */
    @Synchronized
    fun start(ctx: Context) {
        if (player != null || vibrator != null) return
        val app = ctx.applicationContext
        val mode = (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            player = runCatching {
                MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    app.resources.openRawResourceFd(R.raw.diginepal_ring).use {
                        setDataSource(it.fileDescriptor, it.startOffset, it.length)
                    }
                    isLooping = true
                    prepare()
                    start()
                }
            }.getOrNull()
        }
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // Ring pattern: 1 s on, 1 s off, repeated from the start.
            runCatching { v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0)) }
            vibrator = v
        }
    }

    /** Stops the tone and the vibration; safe to call when not ringing. */
    @Synchronized
    fun stop() {
        player?.let { p -> runCatching { p.stop() }; p.release() }
        player = null
        vibrator?.let { runCatching { it.cancel() } }
        vibrator = null
    }
}
