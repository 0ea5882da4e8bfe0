package com.telriRen.gov.np.call

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresApi

/**
 * Routes in-call audio, using the communication-device API on Android 12+ and the
 * older speakerphone / Bluetooth SCO calls below that.
 *
 * Priority: bluetooth/headset > (speaker ? speaker : earpiece).
 * Selection is touch-free: whatever headset is connected takes over; the speaker
 * toggle only matters when no headset is active.
 */
object CallAudioRouter {
  private const val TAG = "NCAudio"

  private var am: AudioManager? = null
  private var speakerOn = false
  private var active = false
  private var scoStarted = false
  private val main = Handler(Looper.getMainLooper())

  // (re)apply routing whenever audio devices change mid-call (headset plugged in,
  // Bluetooth connects, etc.) so the call switches without touching the screen.
  private val deviceCallback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) { apply() }
    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) { apply() }
  }

  /** Current state of the speaker toggle. */
  fun isSpeakerOn(): Boolean = speakerOn

  /** Capture the AudioManager, enter call mode, register hotplug, apply routing. */
  fun begin(ctx: Context, speaker: Boolean) {
    val mgr = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    am = mgr
    speakerOn = speaker
    if (!active) {
      active = true
      mgr.registerAudioDeviceCallback(deviceCallback, main)
    }
    apply()
  }

  /** Used when no headset is connected (video auto-speaker, user toggle). */
  fun setSpeaker(on: Boolean) { speakerOn = on; apply() }

  private val headsetTypes = listOf(
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_USB_HEADSET,
  )

  fun apply() {
    val mgr = am ?: return
    if (!active) return
    try {
      if (mgr.mode != AudioManager.MODE_IN_COMMUNICATION) mgr.mode = AudioManager.MODE_IN_COMMUNICATION
      if (Build.VERSION.SDK_INT >= 31) applyModern(mgr) else applyLegacy(mgr)
    } catch (t: Throwable) {
      Log.w(TAG, "route apply failed: ${t.message}")
    }
  }

  /** Restore mode/device when the call ends. */
  fun end() {
    val mgr = am ?: return
    if (active) {
      try { mgr.unregisterAudioDeviceCallback(deviceCallback) } catch (_: Throwable) {}
    }
    active = false
    try {
      if (Build.VERSION.SDK_INT >= 31) {
        mgr.clearCommunicationDevice()
      } else {
        mgr.isSpeakerphoneOn = false
        if (scoStarted) { mgr.stopBluetoothSco(); mgr.isBluetoothScoOn = false }
      }
      mgr.mode = AudioManager.MODE_NORMAL
    } catch (_: Throwable) {}
    scoStarted = false
    am = null
  }

  @RequiresApi(31)
  private fun applyModern(mgr: AudioManager) {
    val devices = mgr.availableCommunicationDevices
    val headset = headsetTypes.firstNotNullOfOrNull { t -> devices.firstOrNull { it.type == t } }
    val target = headset
      ?: if (speakerOn) devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
      else devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
    if (target == null) {
      // No matching device: fall back to the system's default route.
      mgr.clearCommunicationDevice()
      return
    }
    val cur = mgr.communicationDevice
    if (cur != null && cur.id == target.id) return // already correct — no resend
    val ok = mgr.setCommunicationDevice(target)
    Log.i(TAG, "route -> type=${target.type} ok=$ok")
  }

  @Suppress("DEPRECATION")
  private fun applyLegacy(mgr: AudioManager) {
    val outs = mgr.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    val bt = outs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
    val headset = outs.any {
      it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_USB_HEADSET
    }
    if (bt) {
      mgr.isSpeakerphoneOn = false
      if (!scoStarted) { mgr.startBluetoothSco(); scoStarted = true }
      mgr.isBluetoothScoOn = true
    } else {
      if (scoStarted) { mgr.stopBluetoothSco(); mgr.isBluetoothScoOn = false; scoStarted = false }
      mgr.isSpeakerphoneOn = speakerOn && !headset
    }
  }
}
