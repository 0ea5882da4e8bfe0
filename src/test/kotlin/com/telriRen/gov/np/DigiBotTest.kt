package com.telriRen.gov.np

import android.app.AlarmManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import com.telriRen.gov.np.notes.NotesRepo
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** DigiBot chat, in a process of its own: the chat socket stays open for the first phone signed in. */
@RunWith(RobolectricTestRunner::class)
class DigiBotTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun digiBotRecordsASpendAndUndoesIt() {
        app.storeSession("+9779816000002")
        app.start()
        app.scenario.onActivity { it.router.openDigiBot() }
        app.waitFor("Spent Rs 450 on lunch")
        app.tap("Spent Rs 450 on lunch")
        app.waitFor("Recorded Rs 450 spent on food.", 20_000)
        app.waitFor("Undo")
        app.tap("Undo")
        app.waitFor("Undone.")
    }

    @Test fun openTheWorkspaceFromTheDigiBotBar() {
        app.storeSession("+9779816000002")   // the same phone: its chat socket is the one open
        app.start()
        app.scenario.onActivity { it.router.openDigiBot() }
        app.waitFor("Spent Rs 450 on lunch")
        compose.onNodeWithContentDescription("Workspace").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { app.router.screen == Screen.Workspace }
        app.waitFor("Monthly budget")
    }
}

/** DigiBot's rate limit, in a process of its own, so that the messages it sends don't count against the other DigiBot tests. */
@RunWith(RobolectricTestRunner::class)
class DigiBotRateLimitTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun aSixthMessageInAMinuteIsRefused() {
        app.storeSession("+9779816000003")
        app.start()
        app.scenario.onActivity { it.router.openDigiBot() }
        app.waitFor("Spent Rs 450 on lunch")
        // Five messages within the minute are answered, a sixth is refused.
        for (n in 1..6) {
            app.type("", "Spent ${n}00 on tea")
            compose.onNodeWithContentDescription("Send").performSemanticsAction(SemanticsActions.OnClick)
            if (n < 6) app.waitFor("Recorded Rs ${n}00 spent on food.", 20_000)
        }
        app.waitFor("You're sending messages too fast. Wait a moment and try again.", 20_000)
    }
}

/** DigiBot's history, in a process of its own: a chat with history of an earlier test hides the suggestion it taps. */
@RunWith(RobolectricTestRunner::class)
class DigiBotHistoryTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun theChatShowsEarlierMessagesWhenOpenedAgain() {
        app.storeSession("+9779816000004")
        app.start()
        app.scenario.onActivity { it.router.openDigiBot() }
        app.waitFor("Spent Rs 450 on lunch")
        app.tap("Spent Rs 450 on lunch")
        app.waitFor("Recorded Rs 450 spent on food.", 20_000)
        app.scenario.onActivity { it.router.openWorkspace() }
        app.waitFor("Monthly budget")
        // Opened again, the chat starts empty and loads what was said from the history.
        app.scenario.onActivity { it.router.openDigiBot() }
        app.waitFor("Recorded Rs 450 spent on food.", 20_000)
    }
}

/** A reminder DigiBot records, in a process of its own: it becomes a Notes reminder, which the app syncs and arms. */
@RunWith(RobolectricTestRunner::class)
class DigiBotReminderTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun remindMeToPayRentTomorrow() {
        app.storeSession("+9779816000006")
        app.start()
        app.scenario.onActivity { it.router.openDigiBot() }
        app.waitFor("Spent Rs 450 on lunch")
        app.type("", "Remind me to pay rent tomorrow")
        compose.onNodeWithContentDescription("Send").performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("I'll remind you: pay rent", 20_000)
        // After the app's notes sync, the reminder is due tomorrow at 9 (Nepal time) and its alarm is set for then.
        NotesRepo.init(app.ctx)
        runBlocking { NotesRepo.syncNow() }
        val due = LocalDate.now().plusDays(1).atTime(9, 0).atZone(ZoneId.of("Asia/Kathmandu")).toInstant().toEpochMilli()
        assertEquals(listOf("pay rent" to due), NotesRepo.reminders.value.map { it.notifyText to it.nextDueMs })
        assertTrue(shadowOf(app.ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.any { it.triggerAtTime == due })
    }
}
