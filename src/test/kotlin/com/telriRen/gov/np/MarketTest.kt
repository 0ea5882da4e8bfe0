package com.telriRen.gov.np

import backend.marketPost
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import backend.chats
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner

/** Marketplace: hub tiles, browsing with filters, a listing's detail and the seller's phone, posting on the web. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")   // a tall screen, so the hub's trending rows are all composed
class MarketTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    // A test's activity left running keeps Compose from settling in the next one.
    @After fun close() { runCatching { app.scenario.close() } }

    private fun openMarket() {
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Market) }
    }

    @Test fun browsePropertyByDistrict() {
        app.seller("u_mk_hari", "Hari Thapa", "+9779817000090")
        app.backend.marketPost("u_mk_hari", house("Three-room house in Baneshwor", "Kathmandu"))
        app.backend.marketPost("u_mk_hari", house("Lakeside cottage", "Kaski"))
        app.storeSession("+9779817000001")
        openMarket()
        app.waitFor("Property", 30_000)
        app.tap("Property")
        app.waitFor("Lakeside cottage", 30_000)
        app.waitFor("Three-room house in Baneshwor")
        app.tap("Kaski")
        compose.waitUntil(30_000) { app.texts().none { "Baneshwor" in it } && app.texts().any { "Lakeside cottage" in it } }
    }

    @Test fun postAnAdOpensTheWebPane() {
        app.storeSession("+9779817000002")
        openMarket()
        app.waitFor("Free posting", 30_000)
        app.tap("Free posting")
        compose.waitUntil(30_000) { app.router.screen == Screen.WebPane }
        assertTrue(app.router.activeWebPaneUrl.endsWith("/next/market/post"))
    }

    @Test fun revealTheSellersPhone() {
        app.seller("u_mk_sita", "Sita Gurung", "+9779817000091")
        app.backend.marketPost("u_mk_sita", house("Flat near Pulchowk", "Lalitpur"), sharePhone = true)
        app.storeSession("+9779817000003")
        openMarket()
        app.waitFor("Flat near Pulchowk", 30_000)   // trending on the hub
        app.tap("Flat near Pulchowk")
        app.waitFor("Show phone number", 30_000)
        app.tap("Show phone number")
        app.waitFor("+9779817000091", 30_000)
    }

    @Test fun blockTheSeller() {
        app.seller("u_mk_bimal", "Bimal KC", "+9779851000093")
        app.backend.marketPost("u_mk_bimal", house("Shop space in Butwal", "Rupandehi"))
        val (me, _) = app.storeSession("+9779851000022")
        openMarket()
        app.waitFor("Shop space in Butwal", 60_000)
        app.tapUntil("Shop space in Butwal", "Block")
        app.tap("Block")
        // The confirm sheet's own Block button is the last one on screen.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Block")).fetchSemanticsNodes().size > 1 }
        val blocks = compose.onAllNodes(hasText("Block"))
        blocks[blocks.fetchSemanticsNodes().size - 1].performClick()
        compose.waitUntil(30_000) { app.backend.chats.blocked(me, "u_mk_bimal") }
    }
}

private fun App.seller(id: String, name: String, phone: String) {
    backend.users[id] = buildJsonObject {
        put("user_id", id); put("display_name", name); put("initials", name.take(1)); put("phone_number", phone); put("created_at_ms", 1L)
    }
}

private fun house(title: String, district: String): JsonObject = buildJsonObject {
    put("vertical", "property"); put("deal", "rent"); put("kind", "house"); put("title", title)
    put("price_label", "Rs 40,000/month"); putJsonObject("location") { put("district", district) }
}

/** Chatting with a listing's seller, on the default screen: on MarketTest's very tall one the chat's composer never lets Compose go idle here. */
@RunWith(RobolectricTestRunner::class)
class MarketChatTest {
    // Screens resume on the main thread: on a network thread the chat's first layout met the test's own.
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun chatWithTheSeller() {
        app.seller("u_mk_gita", "Gita Rai", "+9779851000095")
        app.backend.marketPost("u_mk_gita", house("Room in Dharan", "Sunsari"))
        app.storeSession("+9779851000024")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Market) }
        app.waitFor("Property", 60_000)
        app.tap("Property")
        app.waitFor("Room in Dharan", 30_000)
        app.tapUntil("Room in Dharan", "Chat with the ")
        app.tap("Chat with the ")
        compose.waitUntil(30_000) { app.router.screen == Screen.Chat && app.router.activeChatId == "u_mk_gita" }
        app.waitFor("Gita Rai", 30_000)
    }
}

/** Reporting a listing, on the default screen: on MarketTest's very tall one the report sheet never lets Compose go idle here. */
@RunWith(RobolectricTestRunner::class)
class MarketReportTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun reportAListing() {
        app.seller("u_mk_ram", "Ram Shrestha", "+9779851000096")
        val id = app.backend.marketPost("u_mk_ram", house("Plot in Bharatpur", "Chitwan"))
        val (me, _) = app.storeSession("+9779851000025")
        app.start()
        app.scenario.onActivity { it.router.go(Screen.Market) }
        app.waitFor("Property", 60_000)
        app.tap("Property")
        app.waitFor("Plot in Bharatpur", 60_000)
        app.tapUntil("Plot in Bharatpur", "Report")
        app.tap("Report")
        app.waitFor("Spam", 30_000)
        app.tap("Spam")
        app.tap("Send report")
        compose.waitUntil(30_000) { app.backend.chats.reports.any { it["reporter"]?.jsonPrimitive?.content == me && it["id"]?.jsonPrimitive?.content == id && it["reason"]?.jsonPrimitive?.content == "spam" } }
    }
}
