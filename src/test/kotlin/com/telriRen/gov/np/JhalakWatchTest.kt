package com.telriRen.gov.np

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.JhalakVideoRow
import backend.chats
import backend.jhalak
import com.telriRen.gov.np.ui.screens.jhalak.JRoute
import com.telriRen.gov.np.ui.screens.jhalak.JhalakNav
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jhalak video: watching a long video; reporting it. The player must be used on the main thread; on a phone the
 * screen's effects resume there, while the test rule's default dispatcher resumes them on whatever
 * thread finished the network call. Here the effects run on a dispatcher this test drives from the
 * main thread.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class JhalakWatchTest {
    private val effects = StandardTestDispatcher()
    @get:Rule val compose = createEmptyComposeRule(effectContext = effects)
    private val app = App(compose)

    /** Run the screen's pending effects (on this, the main thread) until [text] shows. */
    private fun waitFor(text: String, timeoutMs: Long = 30_000) =
        compose.waitUntil(timeoutMs) { effects.scheduler.runCurrent(); app.texts().any { text in it } }

    @Test fun watchPlaysTheVideoWithItsDescriptionAndFollowsTheCreator() {
        val id = app.published("u_jh_maya", "Maya Tamang", "Boudha evening kora", "Butter lamps around the stupa")
        app.storeSession("+9779822000001")
        app.start()
        app.scenario.onActivity { JhalakNav.reset(JRoute.Watch(id)); it.router.go(Screen.Jhalak) }
        waitFor("Boudha evening kora", 60_000)
        waitFor("Butter lamps around the stupa")
        app.tap("Follow")
        compose.waitUntil(30_000) { effects.scheduler.runCurrent(); app.texts().any { it == "Following" || it == "Requested" } }
    }

    @Test fun reportAVideo() {
        val id = app.published("u_jh_ram", "Ram Karki", "Free phones giveaway", "Send your PIN")
        app.storeSession("+9779822000004")
        app.start()
        app.scenario.onActivity { JhalakNav.reset(JRoute.Watch(id)); it.router.go(Screen.Jhalak) }
        waitFor("Free phones giveaway", 60_000)
        app.tap("Report")
        waitFor("Spam")
        app.tap("Spam")
        app.tap("Send report")
        compose.waitUntil(30_000) { effects.scheduler.runCurrent(); app.backend.chats.reports.any { it["id"] == JsonPrimitive(id) && it["reason"] == JsonPrimitive("spam") } }
    }
}
