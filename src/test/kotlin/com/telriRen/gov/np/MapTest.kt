package com.telriRen.gov.np

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import android.content.Intent
import com.telriRen.gov.np.ui.screens.map.Act
import com.telriRen.gov.np.ui.screens.map.Motion
import com.telriRen.gov.np.ui.screens.map.Trip
import com.telriRen.gov.np.ui.screens.map.TripPoint
import com.telriRen.gov.np.ui.screens.map.TripStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Map: record a trip from live fixes (the live readout's distance), find it in the trip list with its stats, delete it; the route's jump filter. */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    // The jump-filter test starts no activity.
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    private fun lm() = app.ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** A GPS fix [dtS] seconds from [t0], [north] degrees north of Thamel. */
    private fun fix(t0: Long, dtS: Int, north: Double) = shadowOf(lm()).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 27.7172 + north; longitude = 85.3240; time = t0 + dtS * 1000L; accuracy = 5f
        // The location service hands a listener no more than one fix per its interval.
        elapsedRealtimeNanos = (dtS + 1) * 1_000_000_000L
    }).also { compose.waitForIdle() }

    /** The last of the nodes showing [text] (a dialog's button lies above the screen's). */
    private fun tapLast(text: String) {
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size.let { n ->
            compose.onAllNodes(hasText(text), useUnmergedTree = true)[n - 1].performClick()
        }
        compose.waitForIdle()
    }

    // A tall screen, so the trip's buttons below its stats are on it.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun recordATripThenReadAndDeleteIt() {
        app.storeSession("+9779814000001")
        app.start { ctx ->
            shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
            shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        app.scenario.onActivity { it.router.go(Screen.Map) }
        app.waitFor("Record trip", 20_000)
        val t0 = System.currentTimeMillis()
        fix(t0, 0, 0.0)
        app.tap("Record trip")
        // About 330 m every 30 s, going north.
        (1..4).forEach { fix(t0, it * 30, it * 0.003) }
        // The live readout: 4 × 333 m so far, at about 40 km/h.
        app.waitFor("1.33 km  ·", 10_000)
        app.waitFor("·  top", 10_000)
        app.tap("Stop")
        app.waitFor("Last: 1.33 km", 10_000)
        compose.onAllNodes(hasContentDescription("Trips"))[0].performClick()
        app.waitFor(" km", 10_000)
        app.tap(" km")
        app.waitFor("Top speed", 10_000)
        app.waitFor("Moving time")
        app.tap("Delete")
        app.waitFor("Delete this trip?")
        tapLast("Delete")
        app.waitFor("No trips yet", 10_000)
    }

    @Test fun aFixThatJumpsFasterThan250KmhIsLeftOffTheRoute() {
        // An hour ahead, so no earlier fix of this run is newer.
        val t0 = System.currentTimeMillis() + 3_600_000
        fun at(dtS: Int, north: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 27.7172 + north; longitude = 85.3240; time = t0 + dtS * 1000L; accuracy = 5f
        }
        Motion.start()
        Motion.onFix(at(0, 0.0))
        Motion.onFix(at(10, 0.1))      // 11 km in 10 s
        Motion.onFix(at(40, 0.003))    // 330 m in 40 s
        Motion.stop()
        assertEquals(listOf(27.7172, 27.7202), Motion.finishedTrip!!.points.map { Math.round(it.lat * 10_000) / 10_000.0 })
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun shareARecordedTrip() {
        app.storeSession("+9779834000010")
        app.start { ctx ->
            shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
            // A trip recorded earlier: about 670 m north in two minutes.
            val t0 = System.currentTimeMillis() - 600_000
            TripStore.save(ctx, Trip("t_share", t0, t0 + 120_000, (0..4).map {
                TripPoint(t0 + it * 30_000L, 27.7172 + it * 0.0015, 85.3240, 5.5f, null, 5f, Act.Unknown)
            }))
        }
        app.scenario.onActivity { it.router.go(Screen.Map) }
        app.waitFor("Record trip", 60_000)
        compose.onAllNodes(hasContentDescription("Trips"))[0].performClick()
        app.waitFor(" km", 10_000)
        app.tap(" km")
        app.waitFor("Top speed", 10_000)
        app.tap("Share")
        val chooser = generateSequence { shadowOf(app.ctx as Application).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(Regex("Distance: 0\\.6\\d km").containsMatchIn(sent.getStringExtra(Intent.EXTRA_TEXT)!!))
    }
}
