package com.telriRen.gov.np.push

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * Requests battery-optimization exemption for the app. Meant to be called only
 * after the user has confirmed an explicit prompt.
 */
object BatteryWhitelist {
    private const val TAG = "NepaBatteryWhitelist"

    fun isExempt(context: Context): Boolean {
        // A missing PowerManager counts as exempt, so no prompt or request follows.
        return (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isIgnoringBatteryOptimizations(context.packageName) ?: true
    }

    /** Fires the exemption request only if not already exempt. UI entry: BatteryPrompt. */
    fun requestExemption(context: Context) {
        if (isExempt(context)) return
        runCatching {
            // NEW_TASK is needed because the context may not be an Activity.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }.onFailure {
            // If the per-app request cannot start, the general optimization list is opened
            // instead; a failure there is ignored.
            Log.w(TAG, "battery exemption prompt failed, falling back to settings", it)
            runCatching {
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }
}
