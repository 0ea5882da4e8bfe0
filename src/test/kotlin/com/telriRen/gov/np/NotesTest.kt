package com.telriRen.gov.np

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import backend.calls
import backend.chats
import backend.nc2
import com.telriRen.gov.np.core.SessionSecret
import com.telriRen.gov.np.core.nc2.Recovery
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.notes.NotesKeys
import com.telriRen.gov.np.notes.NotesRepo
import com.telriRen.gov.np.notes.ReminderAlarmReceiver
import com.telriRen.gov.np.notes.ReminderBootReceiver
import com.telriRen.gov.np.notes.record.MeetingRecorderService
import com.telriRen.gov.np.ui.screens.genesisFlowFinish
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** Notes: write a note in the editor; record a meeting into a note; check off an open item from Today; take notes after a call; delete a note from the list; archive one and move it back; mark a due reminder done on Today; share a note as text; insert a link and a photo; summarize a note; minutes read the note's transcript turns; edit a note; tag it and filter the list by tag; pin from the list; tick a checklist line; delete from the editor; a heading; encrypted sync; share as .md and by email; the Home strip's Notes and Today cards; Today's pinned notes; dictate. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    // A test's activity left running keeps Compose from settling in the next one.
    @After fun close() { runCatching { app.scenario.close() } }

    @Test fun writeANoteAndReadItAgain() {
        app.storeSession("+9779806000001")
        app.start(::batteryPromptAnswered)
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
        app.start(::batteryPromptAnswered)
        val system = shadowOf(app.ctx as Application)
        system.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        app.openNotes()
        app.scenario.onActivity { it.router.go(Screen.Recorder) }
        app.waitFor("Everyone agreed", 30_000)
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
        app.start(::batteryPromptAnswered)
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

    /** A task for me shows on Today; its tick box completes it and it leaves the list. */
    @Test fun completeATaskFromToday() {
        app.storeSession("+9779824000012")
        app.start(::batteryPromptAnswered)
        runBlocking { com.telriRen.gov.np.core.Api.rawJson("POST", "/v1/tasks", """{"title":"Renew the ward permit"}""") }
        app.scenario.onActivity { it.router.go(Screen.Today) }
        // The tasks load after the screen: scroll to the task once it is in the list.
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Renew the ward permit")) }.isSuccess }
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasAnySibling(hasText("Renew the ward permit")), useUnmergedTree = true).performClick()
        compose.waitUntil(20_000) { "Renew the ward permit" !in app.texts().joinToString("\n") }
        assertTrue(runBlocking { com.telriRen.gov.np.core.Api.rawJson("GET", "/v1/tasks") }.contains("\"status\":\"completed\""))
    }

    /** Today lists my meetings still to come today, and not tomorrow's. */
    @Test fun todayListsTodaysMeetings() {
        val (me, _) = app.storeSession("+9779824000011")
        val now = System.currentTimeMillis()
        fun meeting(code: String, title: String, start: Long) {
            app.backend.calls.meetings[code] = kotlinx.serialization.json.buildJsonObject {
                put("code", code); put("title", title); put("start_ts_ms", start); put("duration_min", 45)
                put("organizer_id", "u_someone"); put("created_at_ms", now); put("participants", kotlinx.serialization.json.JsonArray(listOf(kotlinx.serialization.json.JsonPrimitive(me))))
            }
        }
        meeting("tdy-meet-abc", "Ward budget review", now + 60_000)
        meeting("tmr-meet-abc", "Road repair planning", now + 2 * 86_400_000L)
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.scenario.onActivity { it.router.go(Screen.Today) }
        app.waitFor("Ward budget review", 60_000)
        assertTrue(app.texts().none { "Road repair planning" in it })
    }

    /** The notes list: a long press on a note offers Delete, which asks first and then removes it. */
    @Test fun deleteANoteFromTheList() {
        app.storeSession("+9779824000002")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Old shopping list")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.waitFor("Old shopping list", 20_000)
        compose.onAllNodes(hasText("Old shopping list") and !hasSetTextAction())[0].performTouchInput { longClick() }
        app.waitFor("Delete note", 20_000)
        app.tap("Delete note")
        app.waitFor("Delete this note?", 20_000)
        app.tap("Delete")
        compose.waitUntil(20_000) { NotesRepo.notes.value.none { it.title == "Old shopping list" } }
        compose.waitUntil(20_000) { "Old shopping list" !in app.texts().joinToString("\n") }
    }

    /** Search narrows the list to the notes whose text matches; clearing it brings the others back. */
    @Test fun searchTheNotes() {
        app.storeSession("+9779846000003")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward budget")
        app.type("1", "Send it to Sita")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.newNote()
        app.type("0", "Grocery list")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.waitFor("Grocery list", 20_000)
        app.type("Search notes", "sita")
        compose.waitUntil(20_000) { app.texts().let { t -> "Grocery list" !in t && "Ward budget" in t } }
        compose.onNode(hasContentDescription("Clear")).performClick()
        app.waitFor("Grocery list", 20_000)
    }

    /** Minutes drafted by the server from the note's transcript: action items go to the speaker who took them on. */
    @Test fun draftMinutesFromTheTranscript() {
        app.storeSession("+9779846000004")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Ward meeting")
        app.type("1", "## Transcript\n**Asha** 0:05  The budget is approved.\n**Ram** 0:20  I will send the report to the ward office.")
        app.tap("\u22EE")
        app.tap("Draft meeting minutes\u2026")
        app.tap("Use the AI drafter")
        app.tap("Draft with AI")
        app.waitFor("Machine generated", 30_000)
        app.back()
        compose.waitUntil(20_000) { NotesRepo.notes.value.any { it.title == "Ward meeting" && "send the report to the ward office. \u2014 Owner: Ram" in it.body } }
    }

    /** The editor's pin button pins the note: back in the list it carries the pin mark. */
    @Test fun pinANoteFromTheEditor() {
        app.storeSession("+9779846000002")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Ward budget")
        compose.onNode(hasContentDescription("Pin")).performClick()
        app.back()
        compose.waitUntil(20_000) { NotesRepo.notes.value.any { it.title == "Ward budget" && it.pinned } }
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Pinned")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** After a call the "Notes from your call?" prompt opens a new note seeded with the call's title. */
    @Test fun thePostCallPromptOpensASeededNote() {
        app.storeSession("+9779824000003")
        app.start(::batteryPromptAnswered)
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

    /** The notes list: a long press on a note archives it; the same menu then offers to move it back to the notes. */
    @Test fun archiveANoteAndMoveItBack() {
        app.storeSession("+9779807000001")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Old receipts")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.waitFor("Old receipts", 20_000)
        compose.onAllNodes(hasText("Old receipts") and !hasSetTextAction())[0].performTouchInput { longClick() }
        app.tap("Archive")
        archivedBecomes(true)
        compose.onAllNodes(hasText("Old receipts") and !hasSetTextAction())[0].performTouchInput { longClick() }
        app.tap("Move to notes")
        archivedBecomes(false)
    }

    /** Wait until the note "Old receipts" is (or is no longer) archived, and stays so through the next sync. */
    private fun archivedBecomes(archived: Boolean) {
        fun ok() = NotesRepo.notes.value.any { it.title == "Old receipts" && it.archived == archived && !it.dirty }
        try { compose.waitUntil(60_000) { app.texts(); ok() } }
        catch (e: Throwable) { throw AssertionError("notes: " + NotesRepo.notes.value.map { "${it.title}/${it.archived}/${it.dirty}/${it.version}" } + "; screen: " + app.texts(), e) }
    }

    /** [phone] signed in, with a reminder [title] that came due a minute ago (set from a note's editor or another device), shown on Today. */
    private fun dueReminderOnToday(phone: String, title: String) {
        app.storeSession(phone)
        app.start(::batteryPromptAnswered)
        app.openNotes()
        kotlinx.coroutines.runBlocking { NotesRepo.createReminder(title, System.currentTimeMillis() - 60_000) }
        app.scenario.onActivity { it.router.go(Screen.Today) }
        app.waitFor(title, 60_000)
        // Once the meetings above it have loaded, the reminder's row stays put under the tap.
        app.waitFor("No more meetings today", 60_000)
    }

    /** Today lists a reminder that is due; its check marks it done: it leaves Today, and the server's copy goes too. */
    @Test fun markADueReminderDoneFromToday() {
        dueReminderOnToday("+9779807000002", "Pay the water bill")
        compose.onNode(hasContentDescription("Done")).performClick()
        compose.waitUntil(30_000) { "Pay the water bill" !in app.texts() }
        // The server lost it too: a fresh sync does not bring it back.
        kotlinx.coroutines.runBlocking { NotesRepo.syncNow() }
        assertTrue(NotesRepo.reminders.value.isEmpty())
    }

    /** Today's Snooze puts a due reminder off a day: it leaves Today, its alarm is set for then, and the server keeps the later time. */
    @Test fun snoozeADueReminderFromToday() {
        dueReminderOnToday("+9779807000090", "Renew the licence")
        compose.onNode(hasContentDescription("Snooze")).performClick()
        compose.waitUntil(30_000) { "Renew the licence" !in app.texts() }
        val later = System.currentTimeMillis() + 23 * 3_600_000L
        assertTrue(shadowOf(app.ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.triggerAtTime > later)
        kotlinx.coroutines.runBlocking { NotesRepo.syncNow() }
        assertTrue(NotesRepo.reminders.value.single().let { it.dirty == 0 && it.nextDueMs > later })
    }

    /** A daily reminder that rings is set for the next day, and a sync keeps that time (the server is told it). */
    @Test fun aDailyReminderThatRingsMovesToTheNextDay() {
        app.storeSession("+9779807000091")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        val r = runBlocking { NotesRepo.createReminder("Water the plants", System.currentTimeMillis() - 60_000, "daily") }
        ReminderAlarmReceiver().onReceive(app.ctx, Intent().putExtra("id", r.id))
        runBlocking { NotesRepo.syncNow() }
        assertTrue(NotesRepo.reminders.value.single().nextDueMs > System.currentTimeMillis() + 23 * 3_600_000L)
        // A monthly one on the 31st comes back on each month's last day, not on a short month's.
        val jan31 = java.util.Calendar.getInstance().apply { set(get(java.util.Calendar.YEAR) - 1, java.util.Calendar.JANUARY, 31, 9, 0) }.timeInMillis
        val m = runBlocking { NotesRepo.createReminder("Pay the rent", jan31, "monthly") }
        ReminderAlarmReceiver().onReceive(app.ctx, Intent().putExtra("id", m.id))
        val next = java.util.Calendar.getInstance().apply { timeInMillis = NotesRepo.db!!.reminder(m.id)!!.nextDueMs }
        assertEquals(minOf(31, next.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)), next.get(java.util.Calendar.DAY_OF_MONTH))
    }

    /** The editor's Share, as text: after the warning, the phone's share chooser gets the note's title and text. */
    @Test fun shareANoteAsText() {
        app.storeSession("+9779807000003")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Ward budget")
        app.type("1", "Roads get **40%** this year")
        app.tap("\u22EE")
        app.tap("Share\u2026")
        app.tap("Text")
        app.tap("Share anyway")
        val started = shadowOf(app.ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        @Suppress("DEPRECATION") val send = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Ward budget", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Ward budget\n\nRoads get 40% this year", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** The editor's link tool: the address (made https) and its text go in at the cursor as a Markdown link. */
    @Test fun insertALinkIntoANote() {
        app.storeSession("+9779846000010")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Ward office")
        app.type("1", "Forms: ")
        compose.onNode(hasContentDescription("Insert link")).performClick()
        app.type("Address", "ward.gov.np/forms")
        app.type("Text (optional)", "the forms page")
        app.tap("Insert")
        app.back()
        compose.waitUntil(20_000) { NotesRepo.notes.value.any { it.title == "Ward office" && it.body == "Forms: [the forms page](https://ward.gov.np/forms)" } }
    }

    /** The editor's photo tool: the picked photo is sealed into the note's files and uploaded; the body points at it. */
    @Test fun insertAPhotoIntoANote() {
        app.storeSession("+9779846000011")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Blocked culvert")
        compose.onNode(hasContentDescription("Insert photo")).performClick()
        app.pickPhoto("culvert.jpg")
        app.waitFor("![photo](note-file:", 30_000)
        app.back()
        compose.waitUntil(60_000) { app.texts(); NotesRepo.notes.value.any { it.title == "Blocked culvert" && it.files.size == 1 && !it.dirty } && NotesRepo.dbOrThrow().pendingFiles().isEmpty() }
        // The phone keeps only the sealed copy; without it the photo opens from the server's.
        val note = NotesRepo.notes.value.single { it.title == "Blocked culvert" }
        val cached = NotesRepo.cacheFile(note.files.single().fileId)
        assertTrue(cached.readBytes()[0] != 0xFF.toByte() && cached.delete())
        val jpeg = kotlinx.coroutines.runBlocking { NotesRepo.readFile(note.id, note.files.single()) }!!
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
    }

    /** Summarize, after consent: the server sums up the note's own text and its action item goes into the note. */
    @Test fun summarizeANote() {
        app.storeSession("+9779846000012")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Ward meeting")
        app.type("1", "The budget is approved.\n- [ ] Send the report to the ward office")
        app.tap("\u22EE")
        app.tap("Summarize\u2026")
        app.tap("Continue")
        app.waitFor("Insert as quote", 30_000)   // the note's own "- [ ] Send…" line would match the item before the summary shows
        app.waitFor("[ ] Send the report to the ward office", 30_000)
        app.tap("Insert as quote")
        app.back()
        compose.waitUntil(20_000) { NotesRepo.notes.value.any { it.title == "Ward meeting" && "> Ward meeting\n" in it.body && it.body.endsWith("Action items\n[ ] Send the report to the ward office\n") } }
    }

    /** A saved note opens for reading; Edit, a changed line and back save it, and the list's card shows the new text. */
    @Test fun editANoteAndSeeTheChangeInTheList() {
        app.storeSession("+9779847000001")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward budget")
        app.type("1", "Roads get 30% this year")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.waitFor("Ward budget", 20_000)
        app.tap("Ward budget")
        compose.waitUntil(20_000) { app.router.screen == Screen.NoteEdit }
        app.waitFor("Roads get 30% this year", 20_000)
        app.tap("\u22EE")
        app.tap("Edit")
        app.type("1", "Roads get 40% this year")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.waitFor("Roads get 40% this year", 20_000)
    }

    /** Tags added in the editor show as chips over the list; a chip narrows the list to the notes that carry it. */
    @Test fun tagANoteAndFilterTheListByTheTag() {
        app.storeSession("+9779847000002")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward budget")
        app.tap("\u22EE")
        app.tap("Add tags\u2026")
        app.type("Tags, separated by commas", "ward, budget")
        app.tap("Save")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.newNote()
        app.type("0", "Grocery list")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.waitFor("#ward", 20_000)
        app.tap("#ward")
        compose.waitUntil(20_000) { app.texts().let { t -> "Grocery list" !in t && "Ward budget" in t } }
    }

    /** The list's long-press menu pins a note: it moves above a newer one and carries the pin mark. */
    @Test fun pinANoteFromTheList() {
        app.storeSession("+9779847000003")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward budget")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.newNote()
        app.type("0", "Grocery list")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.waitFor("Grocery list", 20_000)
        // The older note is below the fold of the test's small screen.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Ward budget"))
        compose.onAllNodes(hasText("Ward budget") and !hasSetTextAction())[0].performTouchInput { longClick() }
        app.tap("Pin to top")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("All notes"))
        compose.waitUntil(20_000) { app.texts().let { t -> t.getOrNull(t.indexOf("All notes") + 1) == "Ward budget" } }
        assertTrue(compose.onAllNodes(hasContentDescription("Pinned")).fetchSemanticsNodes().isNotEmpty())
    }

    /** In a note opened for reading, a tap on a checklist line ticks it: back in the list the card no longer counts it to do. */
    @Test fun tickAChecklistLineInANote() {
        app.storeSession("+9779847000004")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward visit")
        app.type("1", "- [ ] Call the ward office")
        app.back()
        app.waitFor("1 to do", 20_000)
        app.tap("Ward visit")
        app.waitFor("Call the ward office", 20_000)
        app.tap("Call the ward office")
        app.back()
        compose.waitUntil(20_000) { NotesRepo.notes.value.any { it.title == "Ward visit" && "- [x] Call the ward office" in it.body } }
        compose.waitUntil(20_000) { app.texts().none { it == "1 to do" } }
    }

    /** The editor's Delete asks first, then removes the note and goes back to a list without it. */
    @Test fun deleteANoteFromTheEditor() {
        app.storeSession("+9779847000005")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Old shopping list")
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        app.waitFor("Old shopping list", 20_000)
        app.tap("Old shopping list")
        compose.waitUntil(20_000) { app.router.screen == Screen.NoteEdit }
        app.tap("\u22EE")
        app.tap("Delete\u2026")
        app.waitFor("Delete this note?")
        app.tap("Delete")
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        compose.waitUntil(20_000) { NotesRepo.notes.value.none { it.title == "Old shopping list" } && "Old shopping list" !in app.texts() }
    }

    /** The editor's Heading tool makes the line a Markdown heading; read back, the note shows it without the marks. */
    @Test fun makeALineAHeading() {
        app.storeSession("+9779847000022")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward meeting")
        app.type("1", "Agenda")
        compose.onNode(hasContentDescription("Heading")).performClick()
        app.back()
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
        compose.waitUntil(20_000) { NotesRepo.notes.value.any { it.title == "Ward meeting" && it.body == "## Agenda" } }
        app.tap("Ward meeting")
        compose.waitUntil(20_000) { app.router.screen == Screen.NoteEdit }
        app.waitFor("Agenda", 20_000)
        assertTrue(app.texts().none { "#" in it })
    }

    /** A note's text reaches the server sealed: its synced copy there holds the note but not its words. */
    @Test fun aNoteSyncsEncrypted() {
        app.storeSession("+9779847000006")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Land papers")
        app.type("1", "The deed is in the blue folder")
        app.back()
        compose.waitUntil(60_000) { app.texts(); NotesRepo.notes.value.any { it.title == "Land papers" && !it.dirty } }
        val id = NotesRepo.notes.value.single { it.title == "Land papers" }.id
        val server = runBlocking { com.telriRen.gov.np.core.Api.rawJson("GET", "/v1/notes/sync?since_version=0&limit=200") }
        assertTrue(server, id in server && "Land papers" !in server && "blue folder" !in server)
    }

    /** Share as a Markdown file: after the warning, the chooser gets a .md file with the title as a heading and the body as written. */
    @Test fun shareANoteAsMarkdown() {
        val send = shareNote("+9779847000011", "Markdown file (.md)")
        assertEquals("text/markdown", send.type)
        assertEquals("# Ward budget\n\nRoads get **40%** this year", sharedText(send))
    }

    /** Share by the email app: after the email warning, an email with the note's title as subject and its plain text. */
    @Test fun shareANoteByEmail() {
        app.storeSession("+9779847000013")
        app.start(::batteryPromptAnswered)
        openShareSheet()
        compose.onNode(hasText("Email app") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("not end-to-end encrypted")
        app.tap("Share anyway")
        val send = shadowOf(app.ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("message/rfc822", send.type)
        assertEquals("Ward budget", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Ward budget\n\nRoads get 40% this year", send.getStringExtra(Intent.EXTRA_TEXT))
    }


    /** A new note "Ward budget" written, and the editor's Share sheet open. */
    private fun openShareSheet() {
        app.openNotes()
        app.newNote()
        app.type("0", "Ward budget")
        app.type("1", "Roads get **40%** this year")
        app.tap("\u22EE")
        app.tap("Share\u2026")
    }

    /** Share the note through [row] past the warning; the send intent the chooser got. */
    private fun shareNote(phone: String, row: String): Intent {
        app.storeSession(phone)
        app.start(::batteryPromptAnswered)
        openShareSheet()
        app.tap(row)
        app.tap("Share anyway")
        val started = shadowOf(app.ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        @Suppress("DEPRECATION") return started.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** What the receiving app reads from the shared file. */
    private fun sharedText(send: Intent): String {
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        return app.ctx.contentResolver.openInputStream(uri)!!.use { String(it.readBytes(), Charsets.ISO_8859_1) }
    }

    /** Home's Notes card counts the open checklist items and opens the notes. */
    @Test fun theHomeNotesCardCountsWhatIsToDoAndOpensNotes() {
        app.storeSession("+9779847000014")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward visit")
        app.type("1", "- [ ] Call the ward office\n- [ ] Pay the water bill")
        app.back()
        app.waitFor("2 to do", 20_000)
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.waitFor("2 to do", 30_000)
        app.tap("2 to do")
        compose.waitUntil(20_000) { app.router.screen == Screen.Notes }
    }

    /** Home's Today card counts today's reminders and opens Today, whose back goes to Home. */
    @Test fun theHomeTodayCardCountsTodaysRemindersAndOpensToday() {
        app.storeSession("+9779847000015")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        runBlocking { NotesRepo.createReminder("Pay the water bill", System.currentTimeMillis() + 60_000) }
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.waitFor("1 reminder", 30_000)
        app.tap("1 reminder")
        compose.waitUntil(20_000) { app.router.screen == Screen.Today }
        app.waitFor("Pay the water bill", 30_000)
        compose.onNode(hasContentDescription("Back")).performClick()
        compose.waitUntil(20_000) { app.router.screen == Screen.Home }
    }

    /** Today lists my pinned notes; a tap opens the note. */
    @Test fun todayListsPinnedNotesAndOpensThem() {
        app.storeSession("+9779847000016")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        runBlocking { NotesRepo.setPinned(NotesRepo.create("Ward budget", "Roads get 40% this year").id, true) }
        app.scenario.onActivity { it.router.go(Screen.Today) }
        compose.waitUntil(60_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Ward budget")) }.isSuccess }
        app.tap("Ward budget")
        compose.waitUntil(20_000) { app.router.screen == Screen.NoteEdit }
        app.waitFor("Roads get 40% this year", 20_000)
    }

    /** The editor's Dictate: what the phone's speech recognizer heard goes into the note at the cursor. */
    @Test fun dictateIntoANote() {
        app.storeSession("+9779847000017")
        app.start(::batteryPromptAnswered)
        shadowOf(app.ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        speechRecognizerInstalled()
        app.openNotes()
        app.newNote()
        app.type("0", "Ward visit")
        compose.onNode(hasContentDescription("Dictate")).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Listening")
        heard("the culvert on the ward road is blocked")
        app.waitFor("the culvert on the ward road is blocked")
        app.tap("Insert")
        app.back()
        compose.waitUntil(20_000) { NotesRepo.notes.value.any { it.title == "Ward visit" && it.body == "the culvert on the ward road is blocked" } }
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

/** Notes: a reminder set on a note rings and comes back after a reboot, the note's card counts it, it is removed from the note, and one is set from a line (a class of its own: the notes objects live for the process). */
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

    /** A reminder set from a note's editor is counted on the note's card in the list (the alarm mark with "1"); deleting the note deletes it. */
    @Test fun aNotesCardCountsItsReminderAndItGoesWithTheNote() {
        app.storeSession("+9779815100001")
        app.start()
        app.openNotes()
        app.newNote()
        app.type("0", "Renew the passport")
        app.tap("\u22EE")
        app.tap("Set reminder\u2026")
        app.tap("Next")
        compose.onNode(hasText("Set") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        try { until(60_000) { NotesRepo.reminders.value.isNotEmpty() } }
        catch (e: Throwable) { throw AssertionError("no reminder; toast: " + ShadowToast.getTextOfLatestToast(), e) }
        app.back()
        until(20_000) { app.router.screen == Screen.Notes }
        app.waitFor("Renew the passport", 20_000)
        try { until(20_000) { "1" in app.texts() } }
        catch (e: Throwable) { throw AssertionError("no reminder count on the card; the screen shows ${app.texts()}", e) }
        // Deleting the note takes its reminder and the reminder's alarm with it.
        compose.onAllNodes(hasText("Renew the passport") and !hasSetTextAction())[0].performTouchInput { longClick() }
        app.tap("Delete note")
        app.tap("Delete")
        until(20_000) { NotesRepo.reminders.value.isEmpty() }
        assertTrue(shadowOf(app.ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    /** A note's reminder shows under it when it is read; its remove mark deletes it. */
    @Test fun removeAReminderFromANote() {
        app.storeSession("+9779847000020")
        app.start()
        app.openNotes()
        val note = runBlocking {
            NotesRepo.create("Renew the passport", "At the district office").also {
                NotesRepo.createReminder("Renew the passport", System.currentTimeMillis() + 3_600_000, linkedNoteId = it.id)
            }
        }
        app.waitFor("Renew the passport", 20_000)
        app.tap("Renew the passport")
        app.waitFor("REMINDERS", 20_000)
        compose.onNode(hasContentDescription("Remove reminder")).performClick()
        until(20_000) { "REMINDERS" !in app.texts() }
        // The class's other tests leave reminders of their own in the process.
        until(20_000) { NotesRepo.reminders.value.none { it.linkedNoteId == note.id } }
    }

    /** Act on a line of a note, Remind me: a reminder with the line's text is set for the picked time, its alarm armed, and it is listed on the note. */
    @Test fun setAReminderFromALine() {
        app.storeSession("+9779847000021")
        app.start()
        app.openNotes()
        runBlocking { NotesRepo.create("Ward visit", "Call the ward office") }
        app.waitFor("Ward visit", 20_000)
        app.tap("Ward visit")
        app.tap("\u22EE")
        app.tap("Edit")
        app.type("1", "Call the ward office")
        app.actOnTheLine()
        app.waitFor("Remind me")
        app.tap("Remind me")
        app.tap("Next")
        compose.onNode(hasText("Set") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        try { until(60_000) { NotesRepo.reminders.value.any { it.title == "Call the ward office" } } }
        catch (e: Throwable) { throw AssertionError("no reminder; toast: " + ShadowToast.getTextOfLatestToast(), e) }
        until(20_000) { shadowOf(app.ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty() }
        // The reminder is listed on its note, as one set from the editor is.
        val r = NotesRepo.reminders.value.first { it.title == "Call the ward office" }
        until(20_000) { NotesRepo.get(r.linkedNoteId!!)?.reminderIds == listOf(r.id) }
    }
}

/**
 * Notes: act on a line of a note: a task, a calendar entry, done, copy, a reminder on a new note (a class of its own on the
 * main-thread rule: the sheet tells the outcome in a toast from a coroutine that called the network, which
 * runs on the main thread here, as on a phone).
 */
@RunWith(RobolectricTestRunner::class)
class NotesLineActionsTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    // Leave the editor first: a note left open at the close kept the next test's Compose from getting idle.
    @After fun close() { runCatching { app.back() }; runCatching { app.scenario.close() } }

    /** Act on a line, Create a task: a task due at the picked time goes to the server, assigned to me. */
    @Test fun makeATaskFromALine() {
        app.storeSession("+9779847000007")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward visit")
        app.type("1", "Renew the ward permit")
        app.actOnTheLine()
        app.waitFor("Create a task")
        app.tap("Create a task")
        app.tap("Next")
        compose.onNode(hasText("Set") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(20_000) { runBlocking { com.telriRen.gov.np.core.Api.rawJson("GET", "/v1/tasks") }.contains("Renew the ward permit") }
    }

    /** Act on a line, Add to calendar: a half-hour meeting of mine with the line's text is on the server's calendar. */
    @Test fun addALineToTheCalendar() {
        val (me, _) = app.storeSession("+9779847000008")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward visit")
        app.type("1", "Meet the ward chair")
        app.actOnTheLine()
        app.waitFor("Add to calendar")
        app.tap("Add to calendar")
        app.tap("Next")
        compose.onNode(hasText("Set") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(20_000) { app.backend.calls.meetings.values.any { "Meet the ward chair" in it.toString() && me in it.toString() } }
    }

    /** Act on a checklist line, Mark done: the line is ticked in the note. */
    @Test fun markALineDone() {
        app.storeSession("+9779847000009")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward visit")
        app.type("1", "- [ ] Call the ward office")
        app.actOnTheLine()
        app.waitFor("Mark done / not done")
        app.tap("Mark done / not done")
        app.back()
        compose.waitUntil(20_000) { NotesRepo.notes.value.any { it.title == "Ward visit" && it.body == "- [x] Call the ward office" } }
    }

    /** Act on a line, Copy text: the line's plain text is on the clipboard. */
    @Test fun copyALine() {
        app.storeSession("+9779847000010")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward visit")
        app.type("1", "Gate code **4711**")
        app.actOnTheLine()
        app.waitFor("Copy text")
        app.tap("Copy text")
        val clip = app.ctx.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Gate code 4711", clip.getItemAt(0).text.toString())
    }

    /** On a new note not yet saved, a reminder set from a line is listed on the note too. */
    @Test fun setAReminderFromALineOfANewNote() {
        app.storeSession("+9779847000033")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward visit")
        app.type("1", "Collect the ward letter")
        app.actOnTheLine()
        app.waitFor("Remind me")
        app.tap("Remind me")
        app.tap("Next")
        compose.onNode(hasText("Set") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(60_000) { NotesRepo.reminders.value.any { it.title == "Collect the ward letter" } }
        val r = NotesRepo.reminders.value.first { it.title == "Collect the ward letter" }
        compose.waitUntil(20_000) { NotesRepo.get(r.linkedNoteId!!)?.reminderIds == listOf(r.id) }
    }
}

/** Notes: the recorder's live transcript, pause and resume (a class of its own: the recorder's state lives for the process). */
@RunWith(RobolectricTestRunner::class)
class NotesRecorderTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @After fun close() { runCatching { app.scenario.close() } }

    /** While recording, what the speech recognizer hears shows as the live transcript; Pause holds the recording (Resume is offered) and Resume carries it on; the saved note holds the transcript. */
    @Test fun pauseAndResumeARecordingWithItsLiveTranscript() {
        app.storeSession("+9779847000018")
        app.start(::batteryPromptAnswered)
        val system = shadowOf(app.ctx as Application)
        system.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        speechRecognizerInstalled()
        app.openNotes()
        app.scenario.onActivity { it.router.go(Screen.Recorder) }
        app.waitFor("Everyone agreed", 30_000)
        app.tap("Everyone agreed")
        compose.onNode(isToggleable()).performClick()   // no speaker upload after saving
        app.tap("Start recording")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        val service = Robolectric.buildService(MeetingRecorderService::class.java, system.nextStartedService).create().startCommand(0, 1)
        app.waitFor("Pause", 20_000)
        heard("The budget is approved")
        app.waitFor("The budget is approved", 20_000)
        app.tap("Pause")
        service.withIntent(system.nextStartedService).startCommand(0, 2)
        app.waitFor("Resume", 20_000)
        app.tap("Resume")
        service.withIntent(system.nextStartedService).startCommand(0, 3)
        app.waitFor("Pause", 20_000)
        app.tap("Stop")
        service.withIntent(system.nextStartedService).startCommand(0, 4)
        app.waitFor("Save as note", 20_000)
        app.tap("Save as note")
        app.waitFor("Open note", 20_000)
        app.tap("Open note")
        compose.waitUntil(20_000) { app.router.screen == Screen.NoteEdit }
        app.waitFor("The budget is approved", 20_000)
    }

    /** Discard after Stop deletes the recording: the next visit to the recorder has nothing to recover. */
    @Test fun discardARecording() {
        app.storeSession("+9779847000019")
        app.start(::batteryPromptAnswered)
        val system = shadowOf(app.ctx as Application)
        system.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        app.openNotes()
        app.scenario.onActivity { it.router.go(Screen.Recorder) }
        app.waitFor("Everyone agreed", 30_000)
        app.tap("Everyone agreed")
        app.tap("Start recording")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        val service = Robolectric.buildService(MeetingRecorderService::class.java, system.nextStartedService).create().startCommand(0, 1)
        app.waitFor("Pause", 20_000)
        app.tap("Stop")
        service.withIntent(system.nextStartedService).startCommand(0, 2)
        app.waitFor("Save as note", 20_000)
        app.tap("Discard")
        compose.onNode(hasText("Discard") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(20_000) { "Record a meeting" !in app.texts() }
        app.scenario.onActivity { it.router.go(Screen.Recorder) }
        app.waitFor("Everyone agreed", 30_000)
        app.tap("Everyone agreed")
        app.waitFor("Start recording", 20_000)   // not "An unfinished recording was found"
    }
}

/** Open the notes list and wait until the notes key is set up (the list then offers the + button). */
private fun App.openNotes() {
    scenario.onActivity { it.router.openNotes() }
    compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("New note")).fetchSemanticsNodes().isNotEmpty() }
}

/** "Email from DigiNepal", on the main-thread rule: its toast follows a network call, and under the default rule it ran on a network thread. */
@RunWith(RobolectricTestRunner::class)
class NotesEmailTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun close() { runCatching { app.back() }; runCatching { app.scenario.close() } }

    @Test fun emailANoteFromDigiNepal() {
        val mp = MailPeople(app, compose)
        val to = mp.other("+9779847000031")
        app.storeSession("+9779847000032")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        app.type("0", "Ward budget")
        app.type("1", "Roads get **40%** this year")
        app.tap("\u22EE")
        app.tap("Share\u2026")
        compose.onNode(hasText("Email from DigiNepal") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Attach as PDF")
        app.type("2", to.address)   // the title, the text, then the dialog's recipient
        app.tap("Attach as PDF")   // off: Robolectric's PdfDocument writes no PDF
        app.tap("Share anyway")
        compose.waitUntil(30_000) { mp.subjects(to.token, "inbox") == listOf("Ward budget") }
        assertTrue("Roads get 40% this year" in mp.call(to.token, "GET", "/v1/mail/threads/" + mp.threads(to.token, "inbox")[0].getValue("thread_id").jsonPrimitive.content).toString())
    }
}

/** The user already answered the battery prompt: shown on the hub a few seconds after start, it would stay over the notes list. */
private fun batteryPromptAnswered(ctx: android.content.Context) {
    ctx.getSharedPreferences("battery_prompt", android.content.Context.MODE_PRIVATE).edit().putBoolean("asked", true).commit()
}

/** A saved recording note [title] with [audio] attached, opened from the notes list, its top bar's More menu open. */
private fun App.openRecordingNoteMenu(title: String, audio: ByteArray) {
    openNotes()
    runBlocking {
        val note = NotesRepo.create(title, "Recorded in the ward office", kind = "recording")
        NotesRepo.addFile(note.id, audio, "audio/mp4", "meeting.m4a")
    }
    waitFor(title, 20_000)
    tap(title)
    compose.waitUntil(20_000) { router.screen == Screen.NoteEdit }
    compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("More")).fetchSemanticsNodes().isNotEmpty() }
    compose.onNode(hasContentDescription("More")).performSemanticsAction(SemanticsActions.OnClick)
}

/** The editor's "Act on this line" tool (at the end of the toolbar, past the edge of the test's small screen: pressed by semantics). */
private fun App.actOnTheLine() {
    compose.onNode(hasContentDescription("Act on this line")).performSemanticsAction(SemanticsActions.OnClick)
    compose.waitForIdle()
}

/** The phone has a speech recognition service (Robolectric's recognizer plays it). */
private fun speechRecognizerInstalled() {
    val pm = shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().packageManager)
    pm.addResolveInfoForIntent(Intent(android.speech.RecognitionService.SERVICE_INTERFACE), android.content.pm.ResolveInfo().apply {
        serviceInfo = android.content.pm.ServiceInfo().apply { packageName = "com.example.speech"; name = "com.example.speech.Recognizer" }
    })
}

/** The speech recognizer started last hears [text]. */
private fun heard(text: String) {
    val sr = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()
    Shadow.extract<org.robolectric.shadows.ShadowSpeechRecognizer>(sr).triggerOnResults(
        android.os.Bundle().apply { putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
}

/** Tap the list's + button, once the list shows it (the screen is switched before the list is composed). */
private fun App.newNote() {
    compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("New note")).fetchSemanticsNodes().isNotEmpty() }
    compose.onAllNodes(hasContentDescription("New note"))[0].performClick()
    compose.waitForIdle()
}

/**
 * Notes: speakers told apart in a recorded meeting (a class of its own: the recorder's state lives for
 * the process). Saving reports by toast from a coroutine that called the network: the screens' coroutines
 * run on the main thread here, as on a phone.
 */
@RunWith(RobolectricTestRunner::class)
class NotesSpeakersTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun close() { app.scenario.close() }

    /** The recording is uploaded after saving; the server tells two voices apart; one is named and the labelled transcript goes into the note. */
    @Test fun identifySpeakersInARecordedMeeting() {
        app.storeSession("+9779846000001")
        recordTwoVoicesAndSave(identify = true)
        app.waitFor("Save into note", 60_000)
        app.tap("S1")
        app.type("Name", "Asha")
        app.tap("Save")
        app.tap("Save into note")
        compose.waitUntil(30_000) { NotesRepo.notes.value.any { "**S2** " in it.body } }
        val body = NotesRepo.notes.value.single { "**S2** " in it.body }.body
        assertEquals(2, Regex("\\*\\*Asha\\*\\* ").findAll(body).count())
        assertEquals(1, Regex("\\*\\*S2\\*\\* ").findAll(body).count())
        // Leaving through the saved note ends the recorder's session.
        compose.waitUntil(20_000) { "Save into note" !in app.texts() }
        app.tap("Open note")
        compose.waitUntil(20_000) { app.router.screen == Screen.NoteEdit }
    }

    /** A recording saved as a note (no speaker step then) keeps its audio: opened, its More menu's Label speakers labels the turns. */
    @Test fun labelTheSpeakersOfAMeetingSavedFromTheRecorder() {
        app.storeSession("+9779846000016")
        recordTwoVoicesAndSave(identify = false)
        app.waitFor("Open note", 20_000)
        app.tap("Open note")
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("More")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("More")).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Label speakers")
        app.tap("Label speakers")
        app.tap("Get speaker recognition")
        app.waitFor("Save into note", 60_000)
        app.tap("Save into note")
        compose.waitUntil(30_000) { NotesRepo.notes.value.any { "**S1** " in it.body && "**S2** " in it.body } }
    }

    /** Record a meeting whose microphone hears [twoVoices], stop and save it as a note; [identify] leaves "Identify speakers after saving" on. */
    private fun recordTwoVoicesAndSave(identify: Boolean) {
        app.start()
        val system = shadowOf(app.ctx as Application)
        system.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        app.openNotes()
        app.scenario.onActivity { it.router.go(Screen.Recorder) }
        app.waitFor("Everyone agreed", 30_000)
        app.tap("Everyone agreed")
        if (!identify) compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        app.tap("Start recording")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        compose.mainClock.advanceTimeBy(16_000)
        val service = Robolectric.buildService(MeetingRecorderService::class.java, system.nextStartedService).create().startCommand(0, 1)
        app.waitFor("Pause", 20_000)
        // The microphone: what it hears lands in the recorder's file (beside its journal).
        val journal = File(app.ctx.filesDir, "recordings").listFiles { f -> f.name.endsWith(".jsonl") }!!.maxBy { it.lastModified() }
        File(journal.path.removeSuffix(".jsonl") + ".m4a").writeBytes(twoVoices())
        app.tap("Stop")
        service.withIntent(system.nextStartedService).startCommand(0, 2)
        app.waitFor("Save as note", 20_000)
        app.tap("Save as note")
    }

    /** A saved recording note: More → Label speakers → Get speaker recognition sends its audio; the named voices go into the note. */
    @Test fun labelTheSpeakersOfASavedRecording() {
        app.storeSession("+9779846000007")
        app.start()
        app.openRecordingNoteMenu("Ward road meeting", twoVoices())
        app.waitFor("Label speakers")
        app.tap("Label speakers")
        app.waitFor("Get speaker recognition")
        app.tap("Get speaker recognition")
        app.waitFor("Save into note", 60_000)
        app.tap("S1")
        app.type("Name", "Asha")
        app.tap("Save")
        app.tap("Save into note")
        compose.waitUntil(30_000) { NotesRepo.notes.value.any { it.title == "Ward road meeting" && "**Asha** " in it.body && "**S2** " in it.body } }
    }

    /** A recording the app never saved is offered on the next visit; recovered, its transcript is saved as a note. */
    @Test fun recoverALeftoverRecording() {
        app.storeSession("+9779846000006")
        recoverAndSaveALeftoverRecording()
        app.tap("Open note")
        compose.waitUntil(20_000) { app.router.screen == Screen.NoteEdit }
        app.waitFor("The culvert on the ward road is blocked", 20_000)
    }

    /** The review's Create minutes, by the rules: the minutes go into the saved note, its bookmark a topic, and the note opens. */
    @Test fun createMinutesFromTheReviewOfARecording() {
        app.storeSession("+9779873000002")
        recoverAndSaveALeftoverRecording()
        app.tap("Create minutes")
        app.tap("Draft from transcript")
        compose.waitUntil(20_000) { app.router.screen == Screen.NoteEdit }
        val body = NotesRepo.notes.value.single { "blocked" in it.body }.body
        assertTrue(body, "## Minutes of meeting\n" in body && "### Topics\n- Culvert\n" in body)
    }

    /** A recording left unsaved by the app is offered on the next visit to the recorder, recovered and saved as a note. */
    private fun recoverAndSaveALeftoverRecording() {
        app.start()
        app.openNotes()
        // What the recorder's journal holds when the app stops in the middle of a meeting.
        val dir = File(app.ctx.filesDir, "recordings").apply { mkdirs() }
        File(dir, "left-1.jsonl").writeText(listOf(
            """{"k":"head","at":${System.currentTimeMillis() - 120_000},"primary":"en"}""",
            """{"k":"line","at":5000,"x":"The culvert on the ward road is blocked"}""",
            """{"k":"mark","at":9000,"x":"Culvert"}""",
            """{"k":"elapsed","at":12000,"x":""}""",
        ).joinToString("\n", postfix = "\n"))
        app.scenario.onActivity { it.router.go(Screen.Recorder) }
        app.waitFor("Everyone agreed", 30_000)
        app.tap("Everyone agreed")
        app.waitFor("An unfinished recording was found", 20_000)
        app.tap("Recover it")
        app.waitFor("Save as note", 20_000)
        app.tap("Save as note")
        app.waitFor("Open note", 20_000)
    }

    /** 16 kHz mono PCM: a low voice, a pause, a higher voice, a pause, the low voice again. */
    private fun twoVoices(): ByteArray {
        val rate = 16_000
        val parts = listOf(140.0 to 1.0, 0.0 to 0.5, 260.0 to 1.0, 0.0 to 0.5, 140.0 to 0.8)
        val pcm = java.io.ByteArrayOutputStream()
        for ((hz, secs) in parts) for (i in 0 until (rate * secs).toInt()) {
            val v = if (hz == 0.0) 0 else (8000 * Math.sin(2 * Math.PI * hz * i / rate)).toInt()
            pcm.write(v and 0xff); pcm.write((v shr 8) and 0xff)
        }
        val data = pcm.toByteArray()
        val h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        h.put("data".toByteArray()).putInt(data.size)
        return h.array() + data
    }
}

/** Notes: the notes key backed up with the recovery code (a class of its own: secure messaging and the notes key live for the process). */
@RunWith(RobolectricTestRunner::class)
class NotesKeyBackupTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @After fun close() { app.scenario.close() }

    /** "Back up now" seals the notes key to the recovery code; a phone without the key restores it with the code and reads the notes. */
    @Test fun backUpTheNotesKeyAndRestoreItOnANewPhone() {
        FakeAndroidKeyStore.install()
        val token = app.storeSession("+9779846000013").second
        SessionSecret.write(app.ctx, token)
        Shadow.extract<ShadowBiometricManager>(app.ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        app.start(::batteryPromptAnswered)
        compose.waitUntil(20_000) { app.texts(); Nc2.status.value.phase == Nc2.Phase.NeedsGenesis }
        // First-device setup with a recovery code, as the setup screen finishes it after the fingerprint.
        val rc = Nc2Admin.newRecoveryCode()
        val code = Recovery.rcEncode(rc.copyOf())
        runBlocking { genesisFlowFinish(Nc2Admin.newAkEncryptCipher(app.ctx), rc, mutableIntStateOf(1), mutableStateOf(null), mutableStateOf(true)) }
        app.openNotes()
        app.newNote()
        app.type("0", "Land papers")
        app.back()
        app.waitFor("Back up now", 20_000)
        app.tap("Back up now")
        compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null || run { app.texts(); false } }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.waitFor("Backed up", 30_000)
        compose.waitUntil(30_000) { app.texts(); NotesRepo.notes.value.any { it.title == "Land papers" && !it.dirty } }

        // A new phone: no notes key and no notes on it.
        app.scenario.close()
        NotesRepo.dbOrThrow().wipe()
        NotesKeys.wipe(app.ctx)
        NotesRepo.onSignOut()
        app.start(::batteryPromptAnswered)
        app.scenario.onActivity { it.router.openNotes() }
        app.waitFor("Restore them with your recovery code", 60_000)
        app.type("Recovery code", code)
        app.tap("Restore notes")
        app.waitFor("Land papers", 60_000)
    }

    /** The server fails the backup check on a phone without the notes key: the notes stop at the error, and no fresh key is made that would replace the backup. */
    @Test fun aFailedBackupCheckMakesNoFreshKey() {
        app.storeSession("+9779846000016")
        NotesKeys.wipe(app.ctx)
        app.withAnswers({ request, answers ->
            if (request.path == "/v1/notes/key_backup") okhttp3.mockwebserver.MockResponse().setResponseCode(500) else answers.dispatch(request)
        }) {
            app.start(::batteryPromptAnswered)
            app.scenario.onActivity { it.router.openNotes() }
            app.waitFor("Try again", 30_000)
            assertTrue(!NotesKeys.hasKey())
        }
    }
}

/** Notes: the notes key asked of the account's other device (a class of its own: secure messaging and the notes key live for the process). */
@RunWith(RobolectricTestRunner::class)
class NotesKeyFromAnotherDeviceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @After fun close() { app.scenario.close() }

    /** A phone without the notes key asks the account's tablet, which holds it; the tablet answers and the notes open. */
    @Test fun unlockTheNotesOnANewPhoneByAskingMyOtherDevice() {
        FakeAndroidKeyStore.install()
        val phone = "+9779846000015"
        val token = app.storeSession(phone).second
        SessionSecret.write(app.ctx, token)
        Shadow.extract<ShadowBiometricManager>(app.ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        app.start(::batteryPromptAnswered)
        compose.waitUntil(20_000) { app.texts(); Nc2.status.value.phase == Nc2.Phase.NeedsGenesis }
        runBlocking { genesisFlowFinish(Nc2Admin.newAkEncryptCipher(app.ctx), null, mutableIntStateOf(1), mutableStateOf(null), mutableStateOf(true)) }
        val tablet = app.linkedTablet(phone)
        // The first notes key is made on this phone and shared with the tablet.
        app.openNotes()
        app.newNote()
        app.type("0", "Land papers")
        app.back()
        compose.waitUntil(30_000) { app.texts(); NotesRepo.notes.value.any { it.title == "Land papers" && !it.dirty } }
        lateinit var share: ByteArray
        compose.waitUntil(30_000) { app.texts(); tablet.appData("notes_key").firstOrNull()?.also { share = it.second } != null }

        // A new phone: no notes key and no notes on it.
        app.scenario.close()
        NotesRepo.dbOrThrow().wipe()
        NotesKeys.wipe(app.ctx)
        NotesRepo.onSignOut()
        app.start(::batteryPromptAnswered)
        app.scenario.onActivity { it.router.openNotes() }
        app.waitFor("Ask my other devices again", 60_000)
        val asked = tablet.appData("notes_key_req").size
        app.tap("Ask my other devices again")
        compose.waitUntil(30_000) { app.texts(); tablet.appData("notes_key_req").size > asked }
        // The tablet answers the phone that asked with the key it holds.
        tablet.sendAppData("notes_key", share, tablet.appData("notes_key_req").last().first)
        // The note opens readable (below the fold of the test's small screen, under the backup reminder).
        compose.waitUntil(60_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Land papers")) }.isSuccess }
    }
}

/** Notes: speaker recognition offered only when the server has it (a class of its own: whether it has it is kept for the process). */
@RunWith(RobolectricTestRunner::class)
class NotesSpeakersOffTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun close() { app.scenario.close() }

    /** With the server's speaker recognition switched off, a saved recording's More menu does not offer Label speakers. */
    @Test fun noSpeakerLabellingWhenTheServerHasNone() {
        backend.recordingsOff += app.backend
        app.storeSession("+9779846000014")
        app.start()
        app.openRecordingNoteMenu("Ward water meeting", ByteArray(4000))
        app.waitFor("Meeting minutes")
        assertTrue(app.texts().none { it == "Label speakers" })
    }
}

/** Notes: send a note in a chat (a class of its own: the live socket and secure messaging's state last for the process). */
@RunWith(RobolectricTestRunner::class)
class NotesShareToChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** Share, Send in DigiNepal chat: the note's text goes, once a contact is picked and the send confirmed, to that person's chat. */
    @Test fun sendANoteInAChat() {
        FakeAndroidKeyStore.install()
        app.backend.nc2.served = false
        val (me, peer) = app.twoUsers("+9779807000004", "+9779807000005", "Hari Thapa")
        app.start(::batteryPromptAnswered)
        app.openNotes()
        app.newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Ward budget")
        app.type("1", "Roads get 40% this year")
        app.tap("\u22EE")
        app.tap("Share\u2026")
        app.tap("Send in DigiNepal chat")
        app.waitFor("Share to chat")
        app.waitFor("Hari Thapa")
        app.tap("Hari Thapa")
        app.waitFor("Send to Hari Thapa?")
        app.tap("Send")
        compose.waitUntil(30_000) { app.backend.chats.messages.any { it.from == me && it.to == peer && it.body == "Ward budget\n\nRoads get 40% this year" } }
    }
}
