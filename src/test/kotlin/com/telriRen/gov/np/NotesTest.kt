package com.telriRen.gov.np

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notes: write a note in the editor and read it again; minutes read the note's transcript turns. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** Open the notes list and wait until the notes key is set up (the list then offers the + button). */
    private fun openNotes() {
        app.scenario.onActivity { it.router.openNotes() }
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("New note")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Tap the list's + button. */
    private fun newNote() {
        compose.onAllNodes(hasContentDescription("New note"))[0].performClick()
        compose.waitForIdle()
    }

    @Test fun writeANoteAndReadItAgain() {
        app.storeSession("+9779806000001")
        app.start()
        openNotes()
        newNote()
        compose.waitUntil(10_000) { app.router.screen == Screen.NoteEdit }
        app.type("0", "Ward meeting")
        app.type("1", "- [ ] Send the budget to Sita")
        app.back()
        compose.waitUntil(10_000) { app.router.screen == Screen.Notes }
        app.waitFor("Ward meeting")
        app.tap("Ward meeting")
        app.waitFor("Send the budget to Sita")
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
