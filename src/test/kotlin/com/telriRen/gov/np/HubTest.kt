package com.telriRen.gov.np

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.robolectric.annotation.Config
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hub, where a signed-in user lands, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Config(qualifiers = "w400dp-h2400dp")   // a tall screen, so the whole dashboard is composed
    @Test fun hubShowsWeatherForTheNearestPlace() {
        app.storeSession("+9779801000005")
        app.backend.weatherByPlace["Kathmandu"] = Json.parseToJsonElement(
            """{"current":{"temp":21.4,"condition":"Clear sky"},"today":{"high":24,"low":11}}""") as JsonObject
        app.start()
        app.waitFor("Kathmandu")
        app.waitFor("Clear sky")
    }
}
