/*
 * Tests the Hub, the screen shown after sign-in, with data seeded in app.backend or through Api
 * calls before app.start(). HubTest uses the main-thread rule for weather, the hero photo's
 * credit, typed and spoken search, a quick chip and the meetings card. HubDashboardTest uses the
 * default rule for search suggestions, editing the dashboard and pull to refresh, and also covers
 * the tasks, loans and feed cards. Each search ends with the router on WebPane and its URL
 * checked. Some tests use a 400×2400 dp screen so that cards low on the dashboard are composed.
 */
package com.telriRen.gov.np

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.workspace.LoansApi
import com.telriRen.gov.np.workspace.WorkspaceApi
import java.time.LocalDate
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.robolectric.annotation.Config
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hub, where a signed-in user lands, against the backend stand-in: weather, the hero photo's credit, search (typed or spoken), the quick chips, the meetings card. */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Config(qualifiers = "w400dp-h2400dp")   // a tall screen, so the whole dashboard is composed
    @Test fun hubShowsWeatherForTheNearestPlace() {
        app.storeSession("+9779801000005")
        // Weather is keyed by place name. The Hub is expected to pick Kathmandu for this phone and
        // show the seeded condition.
        app.backend.weatherByPlace["Kathmandu"] = Json.parseToJsonElement(
            """{"current":{"temp":21.4,"condition":"Clear sky"},"today":{"high":24,"low":11}}""") as JsonObject
        app.start()
        app.waitFor("Kathmandu")
        app.waitFor("Clear sky")
    }

    @Test fun theHeroPhotoShowsItsCredit() {
        app.storeSession("+9779846000030")
        // The seeded artist and licence are joined into the credit line checked below.
        app.backend.heroes += Json.parseToJsonElement("""{"id":"h1","title":"Phewa Lake at dawn","artist":"Ram Shrestha","license":"CC BY-SA 4.0",
            "page":"https://commons.example/File:Phewa.jpg","src":"https://img.example/phewa.jpg"}""") as JsonObject
        app.start()
        app.waitFor("Phewa Lake at dawn")
        app.waitFor("Photo: Ram Shrestha · CC BY-SA 4.0 · Wikimedia Commons")
    }

    @Test fun searchTheWebFromTheHub() {
        app.storeSession("+9779846000031")
        app.start()
        app.waitFor("Search HubPortal and the web")
        app.type("", "Pokhara weather")
        // The keyboard's IME action on the search field submits the query.
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitUntil(10_000) { app.router.screen == Screen.WebPane }
        // The space in the query is encoded as "+" in the search URL.
        assertEquals("https://hubportal.example/search?q=Pokhara+weather", app.router.activeWebPaneUrl)
        app.waitFor("Search")
    }

    @Test fun aQuickChipOpensItsPage() {
        app.storeSession("+9779846000032")
        app.start()
        app.waitFor("Today in Nepal")
        app.tap("Today in Nepal")
        compose.waitUntil(10_000) { app.router.screen == Screen.WebPane }
        app.waitFor("HubPortal")
    }

    @Config(qualifiers = "w400dp-h2400dp")
    @Test fun theMeetingsCardListsAMeetingIAmAskedTo() {
        val (organizer, orgTok) = app.storeSession("+9779846000033")
        val (me, _) = app.storeSession("+9779846000034")
        // The organizer schedules the meeting for 30 minutes, two hours (7,200,000 ms) from now,
        // with me invited. The app, started next, must list it on my Hub.
        asUser(orgTok) { Api.scheduleMeeting(Api.CreateMeetingRequest("Ward budget review", System.currentTimeMillis() + 7_200_000, 30, organizer, listOf(me))) }
        app.start()
        app.waitFor("Ward budget review")
    }

    @Test fun voiceSearch() {
        app.storeSession("+9779846000036")
        app.start()
        app.waitFor("Search HubPortal and the web")
        compose.onAllNodesWithContentDescription("Voice search")[0].performSemanticsAction(SemanticsActions.OnClick)
        // The phone's speech recogniser hears "Pokhara".
        app.scenario.onActivity { a ->
            val s = shadowOf(a)
            // Drains started activities until the speech recogniser request appears, skipping any
            // other launches.
            val asked = generateSequence { s.nextStartedActivityForResult }.first { it.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
            // Answers that request with a single result, which becomes the search query.
            s.receiveResult(asked.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Pokhara")))
        }
        compose.waitUntil(10_000) { app.router.screen == Screen.WebPane }
        assertEquals("https://hubportal.example/search?q=Pokhara", app.router.activeWebPaneUrl)
    }
}

/** The Hub under the default rule, where a delay passes and rows recompose in real frames: search suggestions, the dashboard in edit mode, pull to refresh. */
@RunWith(RobolectricTestRunner::class)
class HubDashboardTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun pickASearchSuggestion() {
        app.storeSession("+9779846000037")
        app.start()
        app.waitFor("Search HubPortal and the web")
        // Focuses the search field before typing, so suggestions can show.
        compose.onNode(hasSetTextAction()).performClick()
        app.type("", "Pokh")
        // Suggestions appear after a delay, which passes under this default rule.
        app.waitFor("Pokhara", 15_000)
        app.tap("Pokhara")
        compose.waitUntil(10_000) { app.router.screen == Screen.WebPane }
        // A place suggestion opens a map at its coordinates instead of a web search.
        assertEquals("https://maps.example/?q=28.2096,83.9856", app.router.activeWebPaneUrl)
    }

    @Config(qualifiers = "w400dp-h2400dp")
    @Test fun hideACardFromTheDashboard() {
        app.storeSession("+9779846000035")
        app.start()
        app.waitFor("Where you are, your speed and how you're moving")
        app.tap("Edit")
        app.waitFor("Edit home")
        // The Map card is the last one: its Hide is the last.
        compose.onAllNodesWithContentDescription("Hide").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        app.tap("Done")
        // Done leaves edit mode: the Map card's subtitle is gone and the Edit button is back.
        compose.waitUntil(10_000) { app.texts().let { t -> t.none { "Where you are, your speed" in it } && t.any { it == "Edit" } } }
    }

    @Config(qualifiers = "w400dp-h2400dp")
    @Test fun pullToRefreshShowsAMeetingAskedForSinceTheHubLoaded() {
        val (organizer, orgTok) = app.storeSession("+9779863000011")
        val (me, _) = app.storeSession("+9779863000012")
        app.start()
        // The Hub first loads with no meetings, so the one scheduled next can only appear after a
        // refresh.
        app.waitFor("No upcoming meetings")
        asUser(orgTok) { Api.scheduleMeeting(Api.CreateMeetingRequest("Ward road audit", System.currentTimeMillis() + 7_200_000, 30, organizer, listOf(me))) }
        // Swiping down from the middle to the bottom of the first scrollable node pulls to
        // refresh.
        compose.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown(startY = centerY, endY = bottom) }
        app.waitFor("Ward road audit")
    }

    @Config(qualifiers = "w400dp-h2400dp")
    @Test fun theTasksLoansAndForYouCardsShowWhatIsMine() {
        val (me, tok) = app.storeSession("+9779863000013")
        asUser(tok) {
            // Due one day (86,400,000 ms) from now and assigned to me.
            WorkspaceApi.createTask("File the ward report", "", me, System.currentTimeMillis() + 86_400_000)
            // 250_000 lent is expected to show as Rs 2,500 to receive, the same hundredths used
            // for other amounts.
            LoansApi.create("lent", null, "Hari Thapa", 250_000, LocalDate.now().toString(), "", 0, emptyList(), UUID.randomUUID().toString())
            Api.statusPost("Clean-up drive at Ratnapark on Saturday")
        }
        app.start()
        app.waitFor("File the ward report")
        app.waitFor("To receive Rs 2,500 · To pay Rs 0")
        app.waitFor("Hari Thapa")
        app.waitFor("Clean-up drive at Ratnapark on Saturday")
    }
}
