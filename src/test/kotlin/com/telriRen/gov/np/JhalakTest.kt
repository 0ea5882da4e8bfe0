package com.telriRen.gov.np

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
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
    private fun published(owner: String, name: String, title: String, description: String, kind: String = "video",
                          tags: List<String> = listOf("nepal")): String {
        app.backend.users.putIfAbsent(owner, buildJsonObject { put("user_id", owner); put("display_name", name); put("created_at_ms", 1L) })
        val v = JhalakVideoRow("v_" + UUID.randomUUID().toString().take(8), owner, kind, "video/mp4", System.currentTimeMillis())
        v.meta = buildJsonObject {
            put("title", title); put("description", description); put("visibility", "public"); put("comments_enabled", true)
            putJsonArray("tags") { tags.forEach { add(it) } }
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

    /** Tap the first control described (not labelled) by [desc], e.g. an icon button. */
    private fun tapDescribed(desc: String) {
        compose.onAllNodesWithContentDescription(desc, useUnmergedTree = true)[0].performClick()
        compose.waitForIdle()
    }

    @Test fun clipsFeedNotInterestedMovesToTheNextClip() {
        val dance = published("u_jh_rita", "Rita Shakya", "Dancing in Patan", "Festival steps", kind = "clip")
        published("u_jh_rita", "Rita Shakya", "Kathmandu rain", "Monsoon evening", kind = "clip")
        open("+9779813000001", JRoute.Clips(dance))
        app.waitFor("Dancing in Patan", 30_000)
        tapDescribed("More")
        app.tap("Not interested")
        app.waitFor("fewer clips like this", 30_000)
        app.waitFor("Kathmandu rain", 30_000)
        check(app.texts().none { "Dancing in Patan" in it }) { "the clip marked not interested is still shown" }
    }

    @Test fun hashtagPageShowsTaggedVideosAndClips() {
        published("u_jh_hari", "Hari Prajapati", "Nyatapola at dusk", "Five-storey temple", tags = listOf("bhaktapur"))
        published("u_jh_hari", "Hari Prajapati", "Pottery square", "Wheels turning", kind = "clip", tags = listOf("Bhaktapur"))
        published("u_jh_hari", "Hari Prajapati", "Lakeside walk", "Pokhara", tags = listOf("pokhara"))
        open("+9779813000002", JRoute.Tag("bhaktapur"))
        app.waitFor("Nyatapola at dusk", 30_000)
        app.waitFor("Pottery square", 30_000)
        check(app.texts().none { "Lakeside walk" in it }) { "an untagged video is on the hashtag page" }
    }
}
