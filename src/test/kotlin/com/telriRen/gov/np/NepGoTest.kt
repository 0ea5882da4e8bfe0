package com.telriRen.gov.np

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import backend.nepGoApprove
import backend.nepGoMakeAdmin
import backend.nepGoRatedBy
import backend.nepGoRentals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** NepGo rides: choose a role (a slow profile opens on the stored one), find a drop-off by name, hire a driver, rent a car with its driver, choose among offers, drive a trip to the end, rate the driver, the identity steps, list a car and pause it, personal details, documents, vehicles, earnings; the gate to verification. */
@RunWith(RobolectricTestRunner::class)
class NepGoTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @After fun closeTheApp() = app.scenario.close()

    /** The other party acts over the stand-in's HTTP API with its own session. */
    private fun call(token: String, method: String, path: String, body: String? = null): String {
        val c = java.net.URL(app.backend.url + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.use { it.write(body.toByteArray()) } }
        val ok = c.responseCode in 200..299
        return (if (ok) c.inputStream else c.errorStream).bufferedReader().readText().also { check(ok) { "$method $path: ${c.responseCode} $it" } }
    }

    /** A verified rider: the identity documents uploaded and approved by the review desk. */
    private fun verified(user: Pair<String, String>) {
        listOf("id_front", "id_back", "id_selfie", "selfie").forEach {
            call(user.second, "POST", "/v1/bonga/kyc/docs", """{"kind":"$it","photo":"/9j/AAAA"}""")
        }
        app.backend.nepGoApprove(user.first)
    }

    /** Location allowed, with a last fix in Kathmandu. */
    private fun located(ctx: Context) {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 27.7172; longitude = 85.3240; time = System.currentTimeMillis(); accuracy = 5f
        })
    }

    @Test fun chooseRiderThenSwitchToDriver() {
        app.storeSession("+9779805000001")
        openNepGoAs("Rider")
        app.waitFor("Where to?")
        app.tap("DRIVER")
        app.waitFor("Drive with NepGo")
    }

    /** The profile answers later than the screen waits for it (6 s): NepGo opens on the role stored on the phone. */
    @Test fun aSlowProfileOpensOnTheStoredRole() {
        app.storeSession("+9779805000009")
        openNepGoAs("Rider")
        app.waitFor("Where to?")
        app.scenario.onActivity { it.router.go(Screen.Home) }
        compose.waitForIdle()
        val answered = CountDownLatch(1)
        app.withAnswers({ request, answers -> answers.dispatch(request).also { if (request.path == "/v1/bonga/me") answered.await(30, TimeUnit.SECONDS) } }) {
            app.scenario.onActivity { it.router.go(Screen.Bonga) }
            compose.waitForIdle()
            compose.mainClock.advanceTimeBy(6_500)
            answered.countDown()
            app.waitFor("Where to?", 15_000)
        }
    }

    @Test fun hireADriverWhoTakesTheRequest() {
        val driver = app.storeSession("+9779805000002")
        val rider = app.storeSession("+9779805000003")
        verified(rider)
        onlineDriver(driver, "BA 2 PA 1234")
        openNepGoAs("Rider") { located(it) }
        app.waitFor("Where to?")
        app.tap("Hire")
        app.waitFor("Hire a driver")
        app.waitFor("ESTIMATED FARE")
        app.tap("Hire driver")
        app.waitFor("Finding a driver for your car")
        val id = Regex("\"id\":\"(trip_[^\"]+)\"").find(call(rider.second, "GET", "/v1/bonga/active"))!!.groupValues[1]
        call(driver.second, "POST", "/v1/bonga/trips/$id/offer", """{"eta_seconds":300}""")
        app.waitFor("Driver is on the way", 15_000)
    }

    @Test fun driveARidersTripToTheEnd() {
        val rider = app.storeSession("+9779805000004")
        val driver = app.storeSession("+9779805000005")
        verified(rider)
        openNepGoAs("Driver") { located(it) }
        app.waitFor("Drive with NepGo")
        app.type("Driving licence number", "01-06-654321")
        app.type("Number plate", "BA 3 PA 4321")
        app.tap("Apply to drive")
        app.waitFor("We're reviewing your application")
        app.backend.nepGoApprove(driver.first)
        app.scenario.onActivity { it.router.go(Screen.Home) }
        compose.waitForIdle()
        app.scenario.onActivity { it.router.go(Screen.Bonga) }
        app.waitFor("You're offline", 15_000)
        app.tap("Go online")
        app.waitFor("You're online", 15_000)
        call(rider.second, "POST", "/v1/bonga/hail",
            """{"pickup_lat":27.7172,"pickup_lng":85.324,"pickup_label":"Thamel","drop_lat":27.6710,"drop_lng":85.4298,"drop_label":"Bhaktapur","kind":"ride","vehicle_class":"car"}""")
        app.waitFor("Offer", 15_000)
        app.tap("Offer")
        app.waitFor("I've arrived", 15_000)
        // The driver screen polls the trip every 4 s; a poll answered just before a step can put the
        // step's button back under the tap for a moment, and that tap is refused (409), so each step taps until it shows.
        app.tapUntil("I've arrived", "Start trip")
        app.tapUntil("Start trip", "Complete trip")
        app.tap("Complete trip")
        app.tap("Complete")
        app.waitFor("Submit rating", 20_000)
    }

    @Test fun rentOutACar() {
        val owner = app.storeSession("+9779805000008")
        verified(owner)
        openNepGoAs("Rider")
        app.waitFor("Where to?")
        app.tap("Rent")
        app.tap("List a car")
        app.type("Car (make, model, year)", "Toyota Yaris 2019")
        app.type("Price per day (NPR)", "4500")
        app.tap("Diesel")
        app.tap("Deliver the car")
        app.type("Radius (km)", "15")
        app.type("Per km", "20")
        app.tap("Save listing")
        app.waitFor("NPR 4,500")
        app.waitFor("Toyota Yaris 2019")
        // Diesel, delivered within the radius given at the price per km given.
        val mine = call(owner.second, "GET", "/v1/bonga/cars/mine")
        check("\"fuel\":\"diesel\"" in mine && "\"delivery_radius_km\":15.0" in mine && "\"delivery_per_km\":20.0" in mine) { mine }
        // The next listing starts from a clean form: the Yaris's delivery does not carry over.
        app.tap("List a car")
        app.type("Car (make, model, year)", "Honda Fit 2018")
        app.type("Price per day (NPR)", "3000")
        app.tap("Save listing")
        // The typed title shows in the form at once; the listing is on the server once the save lands.
        compose.waitUntil(15_000) { "Honda Fit 2018" in call(owner.second, "GET", "/v1/bonga/cars/mine") }
        val cars = org.json.JSONArray(call(owner.second, "GET", "/v1/bonga/cars/mine"))
        val fit = (0 until cars.length()).map { cars.getJSONObject(it) }.single { it.optString("title") == "Honda Fit 2018" }
        check(!fit.optBoolean("delivers")) { "$fit" }
    }

    @Test fun rentACarWithItsDriver() {
        val owner = app.storeSession("+9779809000771")
        val renter = app.storeSession("+9779809000772")
        verified(renter)
        call(owner.second, "POST", "/v1/bonga/cars", """{"title":"Kia Picanto 2020","cls":"car","seats":4,"price_per_day":4000,"driver_per_day":1500}""")
        openNepGoAs("Rider")
        app.waitFor("Where to?", 60_000)
        app.tap("Rent")
        app.waitFor("Kia Picanto 2020", 15_000)
        app.tap("Kia Picanto 2020")
        app.tap("Add a driver")
        app.waitFor("NPR 5,500")
        app.tap("Book")
        app.waitFor("Booked: Kia Picanto 2020", 15_000)
        val r = app.backend.nepGoRentals().single()
        check(r["renter"].toString() == "\"${renter.first}\"" && r["with_driver"].toString() == "true") { "$r" }
    }

    /** An approved driver, online for rides and hires near Thamel. */
    private fun onlineDriver(user: Pair<String, String>, plate: String) {
        call(user.second, "POST", "/v1/bonga/drivers/apply",
            """{"licence_number":"01-06-777777","vehicle":{"plate":"$plate","cls":"car"},"services":["ride","driver_hire"]}""")
        app.backend.nepGoApprove(user.first)
        call(user.second, "POST", "/v1/bonga/drivers/me/online", """{"online":true,"services":["ride","driver_hire"],"lat":27.72,"lng":85.33}""")
    }

    @Test fun chooseTheDriverFromTheOffers() {
        val driver = app.storeSession("+9779814000011")
        val rider = app.storeSession("+9779814000012")
        verified(rider)
        onlineDriver(driver, "BA 4 PA 1111")
        openNepGoAs("Rider") { located(it) }
        app.waitFor("Where to?")
        app.tap("Hire")
        app.waitFor("Hire a driver")
        app.waitFor("ESTIMATED FARE")   // the fare card comes in above "Hire driver" and would move it between the scroll and the tap
        app.tap("Let me choose the driver")
        app.tap("Hire driver")
        app.waitFor("Driver offers", 15_000)
        val id = Regex("\"id\":\"(trip_[^\"]+)\"").find(call(rider.second, "GET", "/v1/bonga/active"))!!.groupValues[1]
        call(driver.second, "POST", "/v1/bonga/trips/$id/offer", """{"eta_seconds":240}""")
        app.waitFor("Choose your driver", 15_000)
        app.waitFor("BA 4 PA 1111")
        app.tap("Choose them")
        app.waitFor("Driver is on the way", 15_000)
    }

    @Test fun savePersonalDetailsThenEraseThem() {
        app.storeSession("+9779814000013")
        openNepGoAs("Rider")
        app.waitFor("Where to?")
        app.tap("Account")
        app.waitFor("Your details", 15_000)
        app.type("Full legal name", "Sita Sharma")
        app.type("Address", "Ward 3, Lalitpur")
        app.tap("Save details")
        app.waitFor("Legal name", 15_000)
        app.waitFor("Ward 3, Lalitpur")
        app.tap("Delete my verification data")
        app.waitFor("Delete verification data?")
        app.tap("Delete everything")
        compose.waitUntil(15_000) { app.texts().none { it == "Sita Sharma" } && app.texts().any { it == "Full legal name" } }
    }

    @Test fun seeTheHireFareForTheHoursChosen() {
        verified(app.storeSession("+9779814000016"))
        openNepGoAs("Rider") { located(it) }
        app.waitFor("Where to?", 60_000)
        app.tap("Hire")
        app.waitFor("ESTIMATED FARE", 15_000)
        app.waitFor("NPR 800")
        app.tap("4 h")
        app.waitFor("NPR 1,300", 15_000)
        app.waitFor("x 4 h")
    }

    @Test fun unverifiedRiderIsSentToVerification() {
        app.storeSession("+9779814000014")
        openNepGoAs("Rider") { located(it) }
        app.waitFor("Where to?")
        app.tap("Hire")
        app.waitFor("Hire a driver")
        app.waitFor("ESTIMATED FARE")
        app.tap("Hire driver")
        app.waitFor("Add these first:", 15_000)
        app.tap("Verify now")
        app.waitFor("Verify your identity", 15_000)
    }

    @Test fun addAVehicleMakeItActiveAndRemoveTheOld() {
        val driver = app.storeSession("+9779814000015")
        onlineDriver(driver, "BA 5 PA 1111")
        openNepGoAs("Driver")
        app.waitFor("You're online", 15_000)
        app.tap("Vehicles")
        app.waitFor("Add a vehicle", 15_000)
        app.tap("Add a vehicle")
        app.type("Number plate", "BA 5 PA 2222")
        app.type("Make", "Suzuki")
        app.tap("Save vehicle")
        // The typed make is on screen at once; the new vehicle's row comes with the reload.
        app.waitFor("Set active", 15_000)
        app.tap("Set active")
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Remove BA 5 PA 1111")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("Remove BA 5 PA 1111"))[0].performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Remove BA 5 PA 1111")).fetchSemanticsNodes().isEmpty() && app.texts().any { "Suzuki" in it } }
    }

    @Test fun uploadADrivingLicencePhoto() {
        val driver = app.storeSession("+9779814000018")
        onlineDriver(driver, "BA 7 PA 1111")
        openNepGoAs("Driver")
        app.waitFor("You're online", 15_000)
        app.tap("Documents")
        app.waitFor("Driving licence (back)", 15_000)
        app.tap("Driving licence (back)")
        app.waitFor("Choose from library", 15_000)
        app.tap("Choose from library")
        // The photo picker hands back a photo of the licence.
        app.pickPhoto("licence.jpg")
        app.waitFor("Upload photo", 15_000)
        app.tap("Upload photo")
        app.waitFor("Uploaded — under review", 15_000)
    }

    @Test fun earningsCountACompletedTrip() {
        val (driver, _, id) = offeredTrip("+9779823000002", "+9779823000001", "BA 6 PA 1111", asDriver = true)
        listOf("at_pickup", "en_route_drop").forEach { call(driver.second, "POST", "/v1/bonga/trips/$id/progress", """{"status":"$it"}""") }
        call(driver.second, "POST", "/v1/bonga/trips/$id/progress", """{"status":"completed","final_fare_npr":735}""")
        openNepGoAs("Driver")
        app.waitFor("You're online", 60_000)
        app.tap("Earnings")
        app.waitFor("All time", 15_000)
        app.waitFor("NPR 735")
        app.waitFor("Bhaktapur")
    }

    @Test fun pauseAListedCarThenListItAgain() {
        val owner = app.storeSession("+9779823000004")
        call(owner.second, "POST", "/v1/bonga/cars", """{"title":"Hyundai i20 2021","cls":"car","price_per_day":5000}""")
        openNepGoAs("Rider")
        app.waitFor("Where to?", 60_000)
        app.tap("Rent")
        app.waitFor("Hyundai i20 2021", 15_000)
        app.tap("Pause")
        app.waitFor("Activate", 15_000)
        app.waitFor("Paused")
        app.tap("Activate")
        app.waitFor("Listed", 15_000)
    }

    // A phone-sized screen: the time pop-up's buttons lie below the dial, off Robolectric's default 470dp.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun scheduleAHireForLaterAndCancelIt() {
        val rider = app.storeSession("+9779834000001")
        verified(rider)
        openNepGoAs("Rider") { located(it) }
        app.waitFor("Where to?", 60_000)
        app.tap("Hire")
        app.waitFor("Hire a driver")
        app.tap("Schedule")
        // The date pop-up opens on the first day allowed, the time pop-up on a time inside the window.
        app.waitFor("PICKUP DATE", 15_000)
        app.tap("OK")
        app.waitFor("Set time", 15_000)
        app.tap("Set time")
        app.tap("Schedule driver")
        app.waitFor("Driver hire scheduled", 15_000)
        app.tap("Cancel hire")
        app.waitFor("Cancel this driver hire?")
        tapLast("Cancel hire")
        compose.waitUntil(15_000) { app.texts().none { it == "Driver hire scheduled" } }
        check("\"status\":\"cancelled\"" in call(rider.second, "GET", "/v1/bonga/trips/me"))
    }

    // A phone-sized screen: the time pop-up's buttons lie below the dial, off Robolectric's default 470dp.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun scheduleARideForLater() {
        val rider = app.storeSession("+9779834000031")
        verified(rider)
        openNepGoAs("Rider") { located(it) }
        app.waitFor("Where to?", 60_000)
        val title = compose.onAllNodesWithText("Where to?")[0].fetchSemanticsNode().boundsInRoot
        compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(centerX + 120f, title.bottom + 12.dp.toPx() + 50f)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        app.waitFor("Estimated fare", 15_000)   // the ride's quote; a scheduled ride's is priced without surge
        app.tap("Schedule")
        app.waitFor("PICKUP DATE", 15_000)
        app.tap("OK")
        app.waitFor("Set time", 15_000)
        app.tap("Set time")
        // The time is set and its pop-up closed.
        compose.waitUntil(15_000) { app.texts().none { it == "Set time" } }
        app.tap("Schedule ride")
        app.waitFor("Ride scheduled", 15_000)
        check("\"status\":\"scheduled\"" in call(rider.second, "GET", "/v1/bonga/trips/me"))
    }

    /** The last of the nodes showing [text] (a dialog's button lies above the screen's). */
    private fun tapLast(text: String) {
        val nodes = compose.onAllNodes(androidx.compose.ui.test.hasText(text), useUnmergedTree = true)
        nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
        compose.waitForIdle()
    }

    /** A rider's hail from Thamel to Bhaktapur, made over HTTP; returns the trip id. */
    private fun hail(rider: Pair<String, String>): String = Regex("\"id\":\"(trip_[^\"]+)\"").find(call(rider.second, "POST", "/v1/bonga/hail",
        """{"pickup_lat":27.7172,"pickup_lng":85.324,"pickup_label":"Thamel","drop_lat":27.6710,"drop_lng":85.4298,"drop_label":"Bhaktapur","kind":"ride","vehicle_class":"car"}"""))!!.groupValues[1]

    /** A verified rider's hail from Thamel to Bhaktapur, offered on by an online driver with [plate]. The app is signed in
     *  as the session stored last: the driver when [asDriver], else the rider. Returns the driver, the rider and the trip id. */
    private fun offeredTrip(riderPhone: String, driverPhone: String, plate: String, asDriver: Boolean = false): Triple<Pair<String, String>, Pair<String, String>, String> {
        val (rider, driver) = if (asDriver) app.storeSession(riderPhone).let { it to app.storeSession(driverPhone) }
            else app.storeSession(driverPhone).let { app.storeSession(riderPhone) to it }
        verified(rider)
        onlineDriver(driver, plate)
        val id = hail(rider)
        call(driver.second, "POST", "/v1/bonga/trips/$id/offer", """{"eta_seconds":120}""")
        return Triple(driver, rider, id)
    }

    /** Starts the app and opens NepGo as [role], "Rider" or "Driver". */
    private fun openNepGoAs(role: String, prepare: (Context) -> Unit = {}) {
        app.start(prepare)
        app.scenario.onActivity { it.router.go(Screen.Bonga) }
        app.tap("Continue as $role")
    }

    @Test fun switchingToDriverWaitsForTheLiveTrip() {
        val rider = app.storeSession("+9779834000002")
        verified(rider)
        hail(rider)
        openNepGoAs("Rider")
        app.waitFor("Finding your Car", 60_000)
        app.tap("DRIVER")
        app.waitFor("Finish your trip first", 15_000)
    }

    @Test fun cancelAnOpenRequest() {
        verified(app.storeSession("+9779834000003"))
        openNepGoAs("Rider") { located(it) }
        app.waitFor("Where to?", 60_000)
        app.tap("Hire")
        app.waitFor("Hire a driver")
        app.waitFor("ESTIMATED FARE")
        app.tap("Hire driver")
        app.waitFor("Finding a driver for your car", 15_000)
        app.tap("Cancel request")
        app.waitFor("Cancel this request?", 15_000)
        tapLast("Cancel request")
        app.waitFor("This trip was cancelled", 15_000)
    }

    @Test fun goOfflineAfterWork() {
        onlineDriver(app.storeSession("+9779834000006"), "BA 9 PA 1111")
        openNepGoAs("Driver")
        app.waitFor("You're online", 60_000)
        app.tap("Go offline")
        app.waitFor("You're offline", 15_000)
        app.waitFor("Go online")
    }

    /** Switching to rider takes an online driver offline: a new ride request reaches no driver. */
    @Test fun anOnlineDriverSwitchesToRider() {
        val driver = app.storeSession("+9779834000013")
        onlineDriver(driver, "BA 9 PA 2222")
        openNepGoAs("Driver")
        app.waitFor("You're online", 60_000)
        app.tap("Switch view")
        app.tap("Switch & go offline")
        app.waitFor("Where to?", 15_000)
        // Offline, so a new ride request doesn't reach them (the stand-in is the process's: other tests' drivers stay online).
        assertTrue("\"online\":false" in call(driver.second, "GET", "/v1/bonga/drivers/me"))
    }

    // A phone-sized screen: the stars and the button lie below Robolectric's default 470dp.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun riderRatesTheDriverAtTheEnd() {
        val driver = riderSeesTheTripEnd("+9779805000050", "+9779805000051", "BA 8 PA 5050")
        compose.onAllNodes(hasContentDescription("4 stars"))[0].apply { runCatching { performScrollTo() } }.performClick()
        app.tap("Submit rating")
        // The rating reaches the driver's record.
        try { compose.waitUntil(30_000) { app.texts(); "\"rating_count\":1" in call(driver.second, "GET", "/v1/bonga/drivers/me") } }
        catch (e: androidx.compose.ui.test.ComposeTimeoutException) { throw AssertionError("no rating; the screen shows ${app.texts()}", e) }
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun riderDismissesTheRatingAtTheEnd() {
        val driver = riderSeesTheTripEnd("+9779805000070", "+9779805000071", "BA 8 PA 7070")
        app.tap("NOT NOW")
        app.waitFor("Where to?", 30_000)
        check("\"rating_count\":0" in call(driver.second, "GET", "/v1/bonga/drivers/me"))
    }

    /** The rider's app follows an offered trip until the driver completes it and the rating panel shows; returns the driver. */
    private fun riderSeesTheTripEnd(riderPhone: String, driverPhone: String, plate: String): Pair<String, String> {
        val (driver, _, id) = offeredTrip(riderPhone, driverPhone, plate)
        openNepGoAs("Rider")
        app.waitFor("Driver is on the way", 60_000)
        listOf("at_pickup", "en_route_drop").forEach { call(driver.second, "POST", "/v1/bonga/trips/$id/progress", """{"status":"$it"}""") }
        call(driver.second, "POST", "/v1/bonga/trips/$id/progress", """{"status":"completed","final_fare_npr":650}""")
        app.waitFor("How was", 30_000)
        return driver
    }

    @Test fun driverRatesTheRiderAtTheEnd() {
        val (driver, _, id) = offeredTrip("+9779805000061", "+9779805000060", "BA 8 PA 6060", asDriver = true)
        listOf("at_pickup", "en_route_drop").forEach { call(driver.second, "POST", "/v1/bonga/trips/$id/progress", """{"status":"$it"}""") }
        openNepGoAs("Driver") { located(it) }
        app.waitFor("Complete trip", 60_000)
        app.tapUntil("Complete trip", "Final fare")
        app.tap("Complete")
        app.waitFor("Submit rating", 20_000)
        compose.onAllNodes(hasContentDescription("4 stars"))[0].apply { runCatching { performScrollTo() } }.performClick()
        app.tap("Submit rating")
        // The panel closes once the stand-in has the driver's rating of the trip.
        app.waitFor("You're online", 30_000)
        check(app.texts().none { it == "Submit rating" } && app.backend.nepGoRatedBy(id) == setOf(driver.first))
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun verifyTheIdentityStepByStep() {
        val rider = app.storeSession("+9779805000052")
        openNepGoAs("Rider")
        app.waitFor("Where to?", 60_000)
        app.tap("Account")
        app.waitFor("Start verification", 15_000)
        app.tap("Start verification")
        app.waitFor("Photograph the front of your", 15_000)
        app.tap("Choose from library")
        // The photo picker hands back a photo of the ID.
        app.pickPhoto("id.jpg")   // past the rider shell's location request, started first
        app.waitFor("Upload photo", 15_000)
        app.type("Document number", "12-34-5678")
        app.tap("Upload photo")
        app.waitFor("Optional for riders", 15_000)
        app.tap("Skip for now")
        app.waitFor("Take a photo of yourself holding the same ID", 15_000)
        check("\"number_last4\":\"5678\"" in call(rider.second, "GET", "/v1/bonga/me"))
    }

    // A phone-sized screen: the request button lies below Robolectric's default 470dp.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun requestARideToAPlaceTappedOnTheMap() {
        val driver = app.storeSession("+9779834000021")
        val rider = app.storeSession("+9779834000020")
        verified(rider)
        onlineDriver(driver, "BA 2 PA 2020")
        openNepGoAs("Rider") { located(it) }
        app.waitFor("Where to?", 60_000)
        // The map lies under the title: tap it up and to the right of its middle for the drop-off.
        val title = compose.onAllNodesWithText("Where to?")[0].fetchSemanticsNode().boundsInRoot
        compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(centerX + 120f, title.bottom + 12.dp.toPx() + 50f)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))   // a single tap is confirmed once no second one follows
        // With no place name for the spot, the drop-off shows as its coordinates.
        compose.waitUntil(15_000) { app.texts().any { Regex("^27\\.\\d{5}, 85\\.\\d{5}$").matches(it) } }
        app.waitFor("Estimated fare", 15_000)   // the fare comes in above "Request ride" and would move it between the scroll and the tap
        app.tap("Request ride")
        app.waitFor("Finding your Car", 15_000)
        val id = Regex("\"id\":\"(trip_[^\"]+)\"").find(call(rider.second, "GET", "/v1/bonga/active"))!!.groupValues[1]
        call(driver.second, "POST", "/v1/bonga/trips/$id/offer", """{"eta_seconds":180}""")
        app.waitFor("Driver is on the way", 15_000)
    }

    @Config(qualifiers = "w411dp-h891dp", shadows = [PlacesGeocoder::class])
    @Test fun findTheDropOffByName() {
        PlacesGeocoder.places += android.location.Address(java.util.Locale.US).apply {
            featureName = "Patan Durbar Square"; setAddressLine(0, "Patan Durbar Square, Lalitpur 44600, Nepal"); latitude = 27.6727; longitude = 85.3253
        }
        verified(app.storeSession("+9779881000001"))
        openNepGoAs("Rider") { located(it) }
        app.waitFor("Where to?", 60_000)
        app.type("Drop-off", "Patan")
        app.tap("Search")
        app.waitFor("Lalitpur 44600, Nepal", 15_000)
        app.tap("Patan Durbar Square")
        // The place is the drop-off: the list is gone, its name stands on the route and the ride is quoted to it.
        app.waitFor("Estimated fare", 15_000)
        check("Patan Durbar Square" in app.texts() && "Lalitpur 44600, Nepal" !in app.texts()) { app.texts().toString() }
    }

    @Test fun removeAListedCar() {
        val owner = app.storeSession("+9779846000041")
        call(owner.second, "POST", "/v1/bonga/cars", """{"title":"Suzuki Swift 2018","cls":"car","price_per_day":3500}""")
        openNepGoAs("Rider")
        app.waitFor("Where to?", 60_000)
        app.tap("Rent")
        app.waitFor("Suzuki Swift 2018", 15_000)
        // Pressed as TalkBack does: the battery prompt may come up over the screen meanwhile.
        compose.onAllNodes(hasContentDescription("Remove"))[0].performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Remove this car?")
        tapLast("Remove")
        app.waitFor("You haven't listed a car yet.", 15_000)
        check("Suzuki Swift 2018" !in call(owner.second, "GET", "/v1/bonga/cars/mine"))
    }

    @Test fun theDriverCancelsATripBeforePickup() {
        val (_, rider, id) = offeredTrip("+9779846000043", "+9779846000042", "BA 8 PA 4242", asDriver = true)
        openNepGoAs("Driver") { located(it) }
        app.waitFor("Cancel trip", 60_000)
        app.tap("Cancel trip")
        app.waitFor("Cancel this trip?")
        tapLast("Cancel trip")
        app.waitFor("You're online", 30_000)
        // The rider's trip ends as cancelled.
        check("\"status\":\"cancelled\"" in call(rider.second, "GET", "/v1/bonga/trip/$id"))
    }

    @Test fun shareTheTripWhileOnIt() {
        offeredTrip("+9779846000046", "+9779846000045", "BA 8 PA 7070")
        openNepGoAs("Rider")
        app.waitFor("Driver is on the way", 60_000)
        app.tap("Share trip")
        val chooser = generateSequence { shadowOf(app.ctx as Application).nextStartedActivity }.first { it.action == android.content.Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION") val text = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!.getStringExtra(android.content.Intent.EXTRA_TEXT)!!
        check("plate BA 8 PA 7070" in text && "From: Thamel" in text && "To: Bhaktapur" in text) { text }
    }

    /** The markers of the osmdroid maps under [v], as (lat, lng). */
    private fun mapPins(v: android.view.View): List<Pair<Double, Double>> = when (v) {
        is org.osmdroid.views.MapView -> v.overlays.filterIsInstance<org.osmdroid.views.overlay.Marker>().map { it.position.latitude to it.position.longitude }
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { mapPins(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun seeThePickupAndDropOnTheMapWhileOnTheTrip() {
        offeredTrip("+9779846000048", "+9779846000047", "BA 8 PA 7171")
        openNepGoAs("Rider")
        app.waitFor("Driver is on the way", 60_000)
        var pins = emptyList<Pair<Double, Double>>()
        app.scenario.onActivity { pins = mapPins(it.window.decorView) }
        check((27.7172 to 85.324) in pins && (27.671 to 85.4298) in pins) { "$pins" }
    }

    @Test fun anAdminSeesTheDriversWaitingForApprovalAndOpensTheAdminPage() {
        val applicant = app.storeSession("+9779863000001")
        call(applicant.second, "POST", "/v1/bonga/drivers/apply",
            """{"licence_number":"01-06-630001","vehicle":{"plate":"BA 6 PA 3001","cls":"car"},"services":["ride"]}""")
        val admin = app.storeSession("+9779863000002")
        app.backend.nepGoMakeAdmin(admin.first)
        openNepGoAs("Rider")
        app.waitFor(" to approve")
        app.tap(" to approve")
        val opened = generateSequence { shadowOf(app.ctx as Application).nextStartedActivity }.first { it.hasExtra("url") }
        check(opened.getStringExtra("url") == "https://portal.example/appv1/#/v2/driver-admin") { opened.getStringExtra("url")!! }
    }
}

/** The device's geocoder for a place search. Robolectric's ShadowGeocoder answers only the listener form of a name search,
 *  while the Ride tab's blocking search reaches this form; it finds the places a test adds whose name holds the words asked. */
@org.robolectric.annotation.Implements(android.location.Geocoder::class)
class PlacesGeocoder {
    companion object {
        val places = mutableListOf<android.location.Address>()
        @JvmStatic @org.robolectric.annotation.Implementation fun isPresent() = true
    }

    @org.robolectric.annotation.Implementation
    fun getFromLocationName(name: String, max: Int, south: Double, west: Double, north: Double, east: Double, listener: android.location.Geocoder.GeocodeListener) =
        listener.onGeocode(places.filter { it.featureName.contains(name, ignoreCase = true) }.take(max))
}
