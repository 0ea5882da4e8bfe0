package com.telriRen.gov.np

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.chats
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Notifications raised from the live socket, and the ask to skip battery optimisation. */
@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    private fun signedIn(phone: String): String {
        shadowOf(app.ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (me, _) = app.storeSession(phone)
        app.start()
        compose.waitUntil(10_000) { app.backend.chats.sockets[me].orEmpty().isNotEmpty() }
        return me
    }

    private fun posted(text: String): Notification {
        val nm = shadowOf(app.ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The socket's listeners run on the main looper, which the test idles while it waits.
        compose.waitUntil(10_000) { compose.waitForIdle(); nm.allNotifications.any { text in it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() } }
        return nm.allNotifications.first { text in it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    }

    /** Tapping a notification starts MainActivity with the notification's intent. */
    private fun tapped(n: Notification): Router {
        app.scenario.close()
        app.start(shadowOf(n.contentIntent).savedIntent)
        return app.router
    }

    @Test fun aMessageWhileAwayNotifiesAndOpensItsChat() {
        val me = signedIn("+9779801000041")
        app.backend.chats.deliver(me, buildJsonObject {
            put("type", "msg"); put("id", "m1"); put("from", "u-sita"); put("to", me); put("body", "Namaste from Sita"); put("ts", 1L)
        })
        val router = tapped(posted("Namaste from Sita"))
        assertEquals(Screen.Chat, router.screen)
        assertEquals("u-sita", router.activeChatId)
    }

    @Test fun aLoanNoticeNotifiesAndOpensLending() {
        val me = signedIn("+9779801000041")   // the socket stays open for the process, as on a phone
        app.backend.chats.deliver(me, buildJsonObject {
            put("type", "loan-notice"); put("loan_id", "L7"); put("title", "Loan approved"); put("body", "Your loan L7 was approved")
        })
        val router = tapped(posted("Your loan L7 was approved"))
        assertEquals(Screen.Loans, router.screen)
        assertEquals("L7", router.activeLoanId)
    }

    @Test fun asksOnceToSkipBatteryOptimisation() {
        app.storeSession("+9779801000043")
        app.start()
        app.waitFor("Get calls and messages on time")
        app.tap("Continue")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app.ctx as Application).nextStartedActivity.action)
        app.scenario.recreate()
        compose.mainClock.advanceTimeBy(5_000)
        assert(app.texts().none { "Get calls and messages on time" in it })
    }
}
