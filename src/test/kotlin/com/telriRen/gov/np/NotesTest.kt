package com.telriRen.gov.np

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notes: minutes are drafted from the note's transcript turns. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    /** Minutes are drafted from the transcript turns: labelled turns keep their speaker, stamped lines go to "Speaker". */
    @Test fun transcriptTurnsAreReadFromTheNote() {
        val body = "Notes\n\n## Transcript\n**Asha** 1:05  Budget is approved.\n[2:10] We meet again on Friday.\n\n## Bookmarks\n- 0:30 Start"
        assertEquals(
            listOf(Triple(65_000L, "Asha", "Budget is approved."), Triple(130_000L, "Speaker", "We meet again on Friday.")),
            com.telriRen.gov.np.ui.notes.transcriptTurns(body),
        )
    }
}
