package com.telriRen.gov.np

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.notes.ReminderBootReceiver
import com.telriRen.gov.np.notes.record.MeetingRecorderService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Notes: write a note in the editor; record a meeting into a note; check off an open item from Today; take notes after a call; delete a note from the list; minutes read the note's transcript turns. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun writeANoteAndReadItAgain() {
        app.storeSession("+9779806000001")
        app.start()
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Ward meeting")
        app.type("1", "- [ ] Send the budget to Sita")
        app.back()
        compose.waitUntil(10_000) { app.router.screen == Screen.Notes }
        app.waitFor("Ward meeting")
        app.tap("Ward meeting")
        app.waitFor("Send the budget to Sita")
    }

    @Test fun recordAMeetingAndSaveItAsANote() {
        app.storeSession("+9779815000020")
        app.start()
        val system = shadowOf(app.ctx as Application)
        system.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        app.openNotes()
        app.scenario.onActivity { it.router.go(Screen.Recorder) }
        app.tap("Everyone agreed")
        compose.onNode(isToggleable()).performClick()   // no speaker upload after saving
        app.tap("Start recording")
        // The spoken welcome ends (here at its time limit), then the recorder service is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        val service = Robolectric.buildService(MeetingRecorderService::class.java, system.nextStartedService).create().startCommand(0, 1)
        app.waitFor("Pause", 20_000)
        app.tap("Bookmark")
        service.withIntent(system.nextStartedService).startCommand(0, 2)
        app.tap("Stop")
        service.withIntent(system.nextStartedService).startCommand(0, 3)
        app.waitFor("Save as note", 20_000)
        app.tap("Save as note")
        app.waitFor("Open note", 20_000)
        app.tap("Open note")
        compose.waitUntil(20_000) { app.router.screen == Screen.NoteEdit }
        app.waitFor("Bookmark 1", 20_000)
    }

    /** Today lists a note's open checklist item; checking it off there ticks it in the note. */
    @Test fun checkOffAnOpenItemFromToday() {
        app.storeSession("+9779824000001")
        app.start()
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Ward visit")
        app.type("1", "- [ ] Call the ward office")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.waitFor("Ward visit", 20_000)
        app.scenario.onActivity { it.router.go(Screen.Today) }
        app.waitFor("Today", 60_000)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Call the ward office"))
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(20_000) { "Call the ward office" !in app.texts().joinToString("\n") }
        assertTrue(NotesRepo.notes.value.single { it.title == "Ward visit" }.body.contains("- [x] Call the ward office"))
    }

    /** The notes list: a long press on a note offers Delete, which asks first and then removes it. */
    @Test fun deleteANoteFromTheList() {
        app.storeSession("+9779824000002")
        app.start()
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Old shopping list")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.waitFor("Old shopping list", 20_000)
        compose.onAllNodes(hasText("Old shopping list"))[0].performTouchInput { longClick() }
        app.waitFor("Delete note", 20_000)
        app.tap("Delete note")
        app.waitFor("Delete this note?", 20_000)
        app.tap("Delete")
        compose.waitUntil(20_000) { NotesRepo.notes.value.none { it.title == "Old shopping list" } }
        compose.waitUntil(20_000) { "Old shopping list" !in app.texts().joinToString("\n") }
    }

    /** After a call the "Notes from your call?" prompt opens a new note seeded with the call's title. */
    @Test fun thePostCallPromptOpensASeededNote() {
        app.storeSession("+9779824000003")
        app.start()
        app.openNotes()
        // The offer the router makes when a call of 20 s or more ends.
        val end = System.currentTimeMillis()
        app.scenario.onActivity { it.router.postSession = PostSessionOffer("call", "Sita Sharma", end - 60_000, end) }
        app.waitFor("Notes from your call?", 60_000)
        app.tap("Take notes")
        compose.waitUntil(20_000) { app.router.screen == Screen.NoteEdit }
        app.waitFor("Sita Sharma", 20_000)
        app.type("1", "Agreed to meet on Sunday")
        app.back()
        compose.waitUntil(20_000) { NotesRepo.notes.value.any { it.title == "Sita Sharma" && it.source == "call" } }
    }

    /** Minutes are drafted from the transcript turns: labelled turns keep their speaker, stamped lines go to "Speaker". */
    @Test fun transcriptTurnsAreReadFromTheNote() {
        val body = "Notes\n\n## Transcript\n**Asha** 1:05  Budget is approved.\n[2:10] We meet again on Friday.\n\n## Bookmarks\n- 0:30 Start"
        assertEquals(
            listOf(Triple(65_000L, "Asha", "Budget is approved."), Triple(130_000L, "Speaker", "We meet again on Friday.")),
            com.telriRen.gov.np.ui.notes.transcriptTurns(body),
        )
    }
}

/** Notes: a reminder set on a note rings and comes back after a reboot (a class of its own: the notes objects live for the process). */
@RunWith(RobolectricTestRunner::class)
class NotesReminderTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)
    /** Wait for [done], letting the main looper run: the editor's coroutines resume on it after their disk work. */
    private fun until(timeoutMs: Long, done: () -> Boolean) = compose.waitUntil(timeoutMs) { compose.waitForIdle(); done() }

    @Test fun aReminderRingsAndComesBackAfterAReboot() {
        app.storeSession("+9779815000001")
        app.start()
        app.openNotes()
        app.newNote()
        app.type("0", "Pay the electricity bill")
        app.tap("\u22EE")
        app.tap("Set reminder\u2026")
        app.tap("Next")
        // The repeat chips sit under the time dial, below the edge of the test's small screen: click by semantics.
        compose.onNode(hasText("Daily") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        compose.onNode(hasText("Set") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        val alarms = shadowOf(app.ctx.getSystemService(AlarmManager::class.java))
        // The editor tells the outcome in a toast: name it when no alarm comes.
        try { until(120_000) { alarms.scheduledAlarms.isNotEmpty() } }
        catch (e: Throwable) { throw AssertionError("no alarm; toast: " + ShadowToast.getTextOfLatestToast(), e) }
        try { until(60_000) { NotesRepo.reminders.value.any { it.repeat == "daily" } } }
        catch (e: Throwable) {
            throw AssertionError("reminders: " + NotesRepo.reminders.value.map { it.repeat + "/" + it.status } + "; toast: " + ShadowToast.getTextOfLatestToast(), e)
        }

        // The alarm rings: the reminder shows, and being daily it is set again.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(app.ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { it.extras.getCharSequence("android.title")?.toString() == "Reminder" })
        until(10_000) { alarms.scheduledAlarms.isNotEmpty() }

        // A reboot clears the alarms; the boot receiver sets them again from the phone's copy.
        alarms.scheduledAlarms.toList().forEach { app.ctx.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        ReminderBootReceiver().onReceive(app.ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        until(10_000) { alarms.scheduledAlarms.isNotEmpty() }
    }
}

/** Open the notes list and wait until the notes key is set up (the list then offers the + button). */
private fun App.openNotes() {
    scenario.onActivity { it.router.openNotes() }
    compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("New note")).fetchSemanticsNodes().isNotEmpty() }
}

/** Tap the list's + button. */
private fun App.newNote() {
    compose.onAllNodes(hasContentDescription("New note"))[0].performClick()
    compose.waitForIdle()
}
