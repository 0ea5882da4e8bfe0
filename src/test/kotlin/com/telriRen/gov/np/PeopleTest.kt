package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** People: find someone, open their profile and ask to follow them. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun findAPersonAndFollow() {
        app.backend.users["u_kamala"] = buildJsonObject {
            put("user_id", "u_kamala"); put("display_name", "Kamala Rai"); put("ministry", "Ministry of Health")
            put("title", "Secretary"); put("initials", "KR"); put("created_at_ms", 1L)
        }
        app.storeSession("+9779801000008")
        app.start()
        app.scenario.onActivity { it.router.openPeople(PeopleTab.Find) }
        app.type("", "Kamala")
        app.waitFor("Kamala Rai")
        app.tap("Kamala Rai")
        app.waitFor("Secretary")
        app.tap("Follow")
        compose.waitUntil(10_000) { app.texts().any { it.startsWith("Requested") } }
    }
}
