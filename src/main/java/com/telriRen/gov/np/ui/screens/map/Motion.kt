package com.telriRen.gov.np.ui.screens.map

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.DetectedActivity
import java.util.UUID

/**
 * Live and session motion-tracking state.
 *
 * • live readout    – [lastFix], [speedKmh], [activity]
 * • current session – [startMs], [distanceM], [maxKmh], [running]
 * • completed run   – [finished] (summary) and [finishedTrip] (recorded route)
 * • route size      – [routePoints] mirrors the number of recorded points
 * • sampling tier   – [tier]:
 *     0 = in vehicle (Driving or above 25 km/h)
 *     1 = default
 *     2 = parked (Still for more than a minute)
 *
 * The activity comes from Google Activity Recognition when a recent,
 * confident detection is available (see [startRecognition]); otherwise the
 * speed classification in [speedAct] is used.
 */
object Motion {

    // ── live ────────────────────────────────────────────────────────────────
    var lastFix: Location? by mutableStateOf(null)
        private set
    var speedKmh: Float by mutableFloatStateOf(0f)
        private set
    var activity: Act by mutableStateOf(Act.Unknown)
        private set
    /** True when [activity] came from Google Activity Recognition (else speed
     *  fallback). */
    var fromRecognition: Boolean by mutableStateOf(false)
        private set

    // ── current session ─────────────────────────────────────────────────────
    var running: Boolean by mutableStateOf(false)
        private set
    var startMs: Long by mutableLongStateOf(0L)
        private set
    var distanceM: Double by mutableDoubleStateOf(0.0)
        private set
    var maxKmh: Double by mutableDoubleStateOf(0.0)
        private set

    /** Last completed session, set on stop. */
    var finished: MotionSession? by mutableStateOf(null)
    /** Recorded trip for [finished], when ≥2 route points were kept. */
    var finishedTrip: Trip? by mutableStateOf(null)

    // ── route ───────────────────────────────────────────────────────────────
    /** Points recorded during the current session. Not observable — [routePoints]
     *  mirrors its size. */
    private val route = ArrayList<TripPoint>()
    var routePoints: Int by mutableIntStateOf(0)
        private set

    /** Adaptive sampling tier. */
    var tier: Int by mutableIntStateOf(1)   // 0 = in vehicle, 1 = default, 2 = parked
        private set

    private var anchor: Location? = null
    /**
     * Holds the detected activity type, its confidence and the wall-clock time it arrived.
     */
    private var recognized: Triple<Int, Int, Long>? = null
    private var stillSinceMs = 0L
    private val recentSpeeds = ArrayDeque<Float>()
    /**
     * Indexed by Act ordinal; counts one entry per accepted fix while running, so the session mode
     * is weighted by fix count, not by time.
     */
    private val actCounts = IntArray(Act.values().size)

    /** Evaluated per fix: parked after more than 60 s of Still, in vehicle
     *  while Driving or above 25 km/h, otherwise the default tier. */
    private fun updateTier(now: Long) {
        val inVehicle = activity == Act.Driving || speedKmh > 25f
        val t = when {
            activity == Act.Still && stillSinceMs > 0 &&
                now - stillSinceMs > 60_000 -> 2 // parked
            !inVehicle -> 1                   // default
            else -> 0                         // in vehicle
        }
        if (t != tier) tier = t
    }

    private fun record(loc: Location, speedMs: Float) {
        if (loc.accuracy > 30) return // too inaccurate to keep
        val last = route.lastOrNull()
        if (last != null) {
            // Seconds since the last kept point; equal timestamps are dropped as well as earlier
            // ones.
            val dtS = (loc.time - last.t) / 1000.0
            if (dtS <= 0) return                      // stale/out-of-order fix
            val d = FloatArray(1)
            Location.distanceBetween(last.lat, last.lon, loc.latitude, loc.longitude, d)
            val jump = d[0]
            // 70 m/s is about 252 km/h, e.g. 800 m in 10 s is 80 m/s and is dropped.
            if (jump / dtS > 70) return               // >250 km/h — implausible jump
            if (jump < loc.accuracy && dtS < 15) return // within the accuracy radius — likely jitter
        }
        route.add(
            TripPoint(
                t = loc.time,
                lat = loc.latitude,
                lon = loc.longitude,
                speed = speedMs,
                alt = if (loc.hasAltitude()) loc.altitude else null,
                acc = loc.accuracy,
                act = activity,
            ),
        )
        routePoints = route.size
    }

    // ── fixes ───────────────────────────────────────────────────────────────
    fun onFix(loc: Location) {
        // Ignore fixes older than the last one.
        val prev = lastFix
        // A fix with the same timestamp is still accepted.
        if (prev != null && loc.time < prev.time) return
        // Ignore a much less accurate fix from another provider arriving
        // shortly after the last one.
        if (prev != null && loc.provider != prev.provider &&
            loc.accuracy > prev.accuracy * 3 && loc.time - prev.time < 10_000) return

        // Without a reported speed, speed is derived from distance over time; an equal timestamp
        // gives 0.
        val v = when {
            loc.hasSpeed() -> loc.speed
            prev != null && loc.time > prev.time ->
                prev.distanceTo(loc) / ((loc.time - prev.time) / 1000f)
            else -> 0f
        }.coerceIn(0f, 120f) // clamp to ≤432 km/h
        lastFix = loc

        // Light EMA so the readout doesn't jitter; raw `v` feeds the classifier.
        speedKmh = if (prev == null) v * 3.6f else speedKmh * 0.6f + (v * 3.6f) * 0.4f
        recentSpeeds.addLast(v)
        while (recentSpeeds.size > 5) recentSpeeds.removeFirst()
        updateActivity()

        val now = System.currentTimeMillis()
        // stillSinceMs marks the first fix of an unbroken Still run; 0 means not Still, which
        // updateTier relies on.
        if (activity == Act.Still) { if (stillSinceMs == 0L) stillSinceMs = now } else stillSinceMs = 0L
        updateTier(now)

        // Runs after updateActivity, so each point carries this fix's activity.
        if (running) record(loc, v)
        if (!running) return
        val a = anchor
        // With no anchor seeded by start, the first fix only seeds it and adds no distance.
        if (a == null) {
            anchor = loc
        } else if (loc.accuracy <= 50) {
            // Moves smaller than the accuracy radius (at least 5 m) count as jitter.
            val d = a.distanceTo(loc)
            // The anchor moves only when distance is added, so slow drift builds up. Example:
            // accuracy 8 m and 3 m per fix adds 9 m on the third fix.
            if (d > maxOf(loc.accuracy, 5f)) { distanceM += d; anchor = loc }
        }
        // Fixes worse than 50 m neither add distance nor move the anchor.
        // Top speed is only taken from accurate fixes.
        if (loc.accuracy <= 30) maxKmh = maxOf(maxKmh, speedKmh.toDouble())
        actCounts[activity.ordinal]++
    }

    fun onRecognized(type: Int, confidence: Int) {
        recognized = Triple(type, confidence, System.currentTimeMillis())
        updateActivity()
    }

    /** Speed classification over the MEDIAN of the last 5 fixes, so a single
     *  spike can't flip modes. */
    private fun speedAct(): Act {
        if (recentSpeeds.isEmpty()) return Act.Unknown
        // For an even count this takes the upper middle value: with 4 speeds, sorted index 2.
        val m = recentSpeeds.sorted()[recentSpeeds.size / 2]
        return when {
            // Thresholds are in m/s: 0.5 ≈ 1.8 km/h, 2.2 ≈ 7.9 km/h, 4 = 14.4 km/h, 8 = 28.8 km/h.
            m < 0.5f -> Act.Still
            m < 2.2f -> Act.Walking
            m < 4f -> Act.Running
            m < 8f -> Act.Cycling
            else -> Act.Driving
        }
    }

    private fun updateActivity() {
        // A detection is only trusted for 90 s and at confidence ≥50.
        val sensor = recognized?.takeIf {
            // Age is measured against the current time, not the fix time.
            System.currentTimeMillis() - it.third < 90_000 && it.second >= 50
        }?.let {
            // Types not listed map to null and fall back to the speed classification.
            when (it.first) {
                DetectedActivity.IN_VEHICLE -> Act.Driving
                DetectedActivity.ON_BICYCLE -> Act.Cycling
                DetectedActivity.ON_FOOT ->
                    if (speedAct() == Act.Running) Act.Running else Act.Walking
                DetectedActivity.RUNNING -> Act.Running
                DetectedActivity.WALKING -> Act.Walking
                DetectedActivity.STILL -> Act.Still
                else -> null
            }
        }
        fromRecognition = sensor != null
        // This also runs from onRecognized without a fix, so stillSinceMs and tier follow only on
        // the next fix.
        activity = sensor ?: speedAct()
    }

    // ── lifecycle ───────────────────────────────────────────────────────────
    fun start() {
        running = true
        startMs = System.currentTimeMillis()
        distanceM = 0.0
        maxKmh = 0.0
        // Seed the anchor only if the current fix is less than 30 s old;
        // otherwise start at the next fix.
        val fresh = lastFix
        // The anchor is seeded from lastFix; a fix 30 s or older is not used.
        anchor = fresh?.takeIf { System.currentTimeMillis() - it.time < 30_000 }
        actCounts.fill(0)
        finished = null
        finishedTrip = null
        route.clear()
        routePoints = 0
    }

    fun stop() {
        // A second stop keeps the previous finished summary.
        if (!running) return
        running = false
        // Mode = the known activity observed for most fixes of this session,
        // or Unknown if none was observed.
        val act = Act.values().filter { it != Act.Unknown }
            .maxByOrNull { actCounts[it.ordinal] }
            ?.takeIf { actCounts[it.ordinal] > 0 } ?: Act.Unknown
        // In the mode above, maxByOrNull keeps the first maximum, so ties go to the earlier Act in
        // declaration order.
        finished = MotionSession(startMs, System.currentTimeMillis(), distanceM, maxKmh, act)
        // A trip needs at least two points.
        finishedTrip = if (route.size >= 2) {
            // The route is copied before being cleared below. endMs is read again here and can
            // differ slightly from finished.endMs.
            Trip(
                id = UUID.randomUUID().toString(),
                startMs = startMs,
                endMs = System.currentTimeMillis(),
                points = ArrayList(route),
            )
        } else null
        route.clear()
        routePoints = 0
        anchor = null
    }

    // ── activity recognition (explicit PendingIntent) ───────────────────────
    fun recognitionAvailable(ctx: Context): Boolean =
        runCatching {
            // Any exception thrown here is reported as unavailable.
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) ==
                ConnectionResult.SUCCESS
        }.getOrDefault(false)

    /**
     * Before Android 10 this runtime permission does not exist, so it counts as granted.
     */
    fun recognitionPermitted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED

    private fun pendingIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, ActivityUpdatesReceiver::class.java).setPackage(ctx.packageName)
        // The same request code and intent are built for both request and removal, so removal
        // matches the registered PendingIntent. From Android 12 a mutability flag must be given.
        return PendingIntent.getBroadcast(
            ctx,
            7301,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )
    }

    // Requests activity updates every 4 s.
    fun startRecognition(ctx: Context): Boolean {
        if (!recognitionAvailable(ctx) || !recognitionPermitted(ctx)) return false
        return runCatching {
            // Only a synchronous throw is caught; true means the request was issued, not that it
            // succeeded.
            ActivityRecognition.getClient(ctx).requestActivityUpdates(4_000, pendingIntent(ctx))
            true
        }.getOrDefault(false)
    }

    fun stopRecognition(ctx: Context) {
        if (!recognitionAvailable(ctx) || !recognitionPermitted(ctx)) return
        runCatching {
            ActivityRecognition.getClient(ctx).removeActivityUpdates(pendingIntent(ctx))
        }
        // Activity is not recomputed until the next fix or detection.
        recognized = null
    }
}
