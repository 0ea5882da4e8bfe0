/*
 * Tests, under Robolectric, that live socket events and a background catch-up post notifications,
 * that tapping one opens the matching screen, and that a muted chat stays silent. Each class
 * drives an App helper bound to an empty Compose rule: a session is stored first, then start()
 * launches the activity, and the test waits until the fake backend lists a socket for the user
 * before sending anything. Notifications are read back from the shadow NotificationManager and
 * matched by their EXTRA_TEXT. The catch-up case builds WorkerParameters by hand and calls doWork
 * directly.
 */
package com.telriRen.gov.np

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import backend.ChatState
import backend.chats
import com.telriRen.gov.np.push.PushSyncWorker
import java.util.UUID
import kotlinx.coroutines.runBlocking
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
    /**
     * JUnit creates a new instance for each test method, so each test gets its own App tied to
     * this rule.
     */
    private val app = App(compose)

    private fun signedIn(phone: String): String {
        // The permission is granted before start(), so it is in place when the app first runs.
        shadowOf(app.ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (me, _) = app.storeSession(phone)
        app.start()
        // Waits up to 60 seconds until the backend holds at least one socket for this user, so
        // events delivered afterwards have an open connection to reach.
        compose.waitUntil(60_000) { app.backend.chats.sockets[me].orEmpty().isNotEmpty() }
        return me
    }

    private fun posted(text: String): Notification {
        val nm = shadowOf(app.ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The socket's listeners run on the main looper, which the test idles while it waits.
        compose.waitUntil(60_000) { compose.waitForIdle(); nm.allNotifications.any { text in it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() } }
        // The wait above guarantees a match, so first() finds one here.
        return nm.allNotifications.first { text in it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    }

    /** Tapping a notification starts MainActivity with the notification's intent. */
    private fun tapped(n: Notification): Router {
        // The running activity is closed, so the relaunch starts from the notification's saved
        // intent alone, as an open from the tray would.
        app.scenario.close()
        app.start(shadowOf(n.contentIntent).savedIntent)
        return app.router
    }

    @Test fun aMessageWhileAwayNotifiesAndOpensItsChat() {
        val me = signedIn("+9779801000041")
        // A "msg" frame from u-sita; the asserts expect its body as the notification text and the
        // sender's id as activeChatId on the Chat screen.
        app.backend.chats.deliver(me, buildJsonObject {
            put("type", "msg"); put("id", "m1"); put("from", "u-sita"); put("to", me); put("body", "Namaste from Sita"); put("ts", 1L)
        })
        val router = tapped(posted("Namaste from Sita"))
        assertEquals(Screen.Chat, router.screen)
        assertEquals("u-sita", router.activeChatId)
    }

    @Test fun aLoanNoticeNotifiesAndOpensLending() {
        val me = signedIn("+9779801000041")   // the socket stays open for the process, as on a phone
        // A "loan-notice" frame: the body becomes the notification text, and loan_id L7 must end
        // up as activeLoanId on the Loans screen.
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
        // Robolectric records started activities, so the next one must be the system request to
        // ignore battery optimisations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app.ctx as Application).nextStartedActivity.action)
        // The activity is rebuilt and the clock moved 5 seconds on; the prompt must not return.
        app.scenario.recreate()
        compose.mainClock.advanceTimeBy(5_000)
        assert(app.texts().none { "Get calls and messages on time" in it })
    }
}

/** The background catch-up, in a test process of its own: there the Realtime socket has never opened. */
@RunWith(RobolectricTestRunner::class)
class CatchUpTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun theCatchUpPostsWhatCameWhileTheSocketWasDown() {
        shadowOf(app.ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (me, _) = app.storeSession("+9779801000044")
        // Stores a last-sync time of 1 ms, long before the current-time stamp given to m9 below.
        app.ctx.getSharedPreferences("diginpl.push", Context.MODE_PRIVATE).edit().putLong("sync_last_ts", 1L).commit()
        // The message goes straight into the backend store, because no socket opens in this
        // process.
        app.backend.chats.messages += ChatState.Msg("m9", "u-ram", me, "Are you there?", System.currentTimeMillis(), false, emptyList())
        val work = java.util.concurrent.Executors.newSingleThreadExecutor()
        // A single-thread executor serves as both the background and the task executor. The
        // factory returns null, and both updaters return unset futures, which is enough for a
        // direct doWork call.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0, work,
            kotlinx.coroutines.Dispatchers.Default, WorkManagerTaskExecutor(work), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() })
        assertEquals(ListenableWorker.Result.success(), runBlocking { PushSyncWorker(app.ctx, params).doWork() })
        val nm = shadowOf(app.ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Exactly one notification is expected, carrying the message text.
        assertEquals(listOf("Are you there?"), nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }
}

/** A muted chat stays silent, in a test process of its own (its mutes load once, as the socket opens). */
@RunWith(RobolectricTestRunner::class)
class NotifyMuteTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun aMutedChatPostsNoNotification() {
        shadowOf(app.ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (me, peer) = app.twoUsers("+9779801000044", "+9779801000045", "Hari Shrestha")
        // The mute is stored before start(), since mutes are loaded once, as the socket opens.
        app.backend.chats.threadSettings[me to peer] = buildJsonObject {
            put("mute", buildJsonObject { put("muted", true); put("always", true) })
        }
        app.message(peer, me, "Earlier hello")   // a chat muted earlier, with its history
        app.start()
        // Waits for both an open socket and ChatSafety reporting the peer as muted, so the
        // messages that follow meet a loaded mute.
        compose.waitUntil(60_000) { app.backend.chats.sockets[me].orEmpty().isNotEmpty() && com.telriRen.gov.np.core.ChatSafety.isMuted(peer) }
        app.message(peer, me, "Muted hello")
        app.message("u-gita", me, "Not muted hello")
        val nm = shadowOf(app.ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun shown(text: String) = nm.allNotifications.any { text in it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        // Waits for the unmuted message's notification, and only then checks that the muted one
        // was never posted.
        compose.waitUntil(60_000) { compose.waitForIdle(); shown("Not muted hello") }
        assertEquals(false, shown("Muted hello"))
    }
}
