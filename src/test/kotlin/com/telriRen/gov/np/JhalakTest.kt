package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.JhalakVideoRow
import backend.jhalak
import com.telriRen.gov.np.ui.screens.jhalak.JRoute
import com.telriRen.gov.np.ui.screens.jhalak.JhalakNav
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jhalak video: the home feed and the user's own uploads. */
@RunWith(RobolectricTestRunner::class)
class JhalakTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** A published video of [owner] in the stand-in, as an upload that finished processing leaves it. */
    private fun published(owner: String, name: String, title: String, description: String, kind: String = "video"): String {
        app.backend.users.putIfAbsent(owner, buildJsonObject { put("user_id", owner); put("display_name", name); put("created_at_ms", 1L) })
        val v = JhalakVideoRow("v_" + UUID.randomUUID().toString().take(8), owner, kind, "video/mp4", System.currentTimeMillis())
        v.meta = buildJsonObject {
            put("title", title); put("description", description); put("visibility", "public"); put("comments_enabled", true)
            putJsonArray("tags") { add("nepal") }
        }
        v.status = "ready"; v.publishedAt = v.at
        app.backend.jhalak.videos[v.id] = v
        return v.id
    }

    private fun open(phone: String, route: JRoute? = null) {
        app.storeSession(phone)
        app.start()
        app.scenario.onActivity { JhalakNav.reset(route); it.router.go(Screen.Jhalak) }
    }

    @Test fun homeShowsTheVideoFeed() {
        published("u_jh_sita", "Sita Gurung", "Sunrise over Phewa", "Morning boats on the lake")
        open("+9779804000001")
        app.waitFor("Sunrise over Phewa")
        app.waitFor("Videos")
    }

    @Test fun myUploadsListsOwnVideos() {
        val (me, _) = app.storeSession("+9779804000003")
        published(me, "Me", "My first upload", "Test upload")
        app.start()
        app.scenario.onActivity { JhalakNav.reset(JRoute.Mine); it.router.go(Screen.Jhalak) }
        app.waitFor("My first upload")
        app.waitFor("Published")
    }
}
