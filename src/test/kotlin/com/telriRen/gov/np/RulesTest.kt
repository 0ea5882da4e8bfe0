/*
 * Plain JUnit checks without Robolectric. They cover how `NepaliCalendar` formats dates in Bikram
 * Sambat around year and month boundaries, and which return screens `Router` remembers as a person
 * moves between features.
 */
package com.telriRen.gov.np

import com.telriRen.gov.np.core.NepaliCalendar
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the sign-in, navigation and Hub jobs rest on. */
class RulesTest {
    private fun on(y: Int, m: Int, d: Int): Date {
        // The JVM's default time zone is set before the date is built, so anything that reads the
        // default zone sees the same midnight. The setting stays for the rest of the process.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"))
        return Date.from(LocalDate.of(y, m, d).atStartOfDay(ZoneId.of("Asia/Kathmandu")).toInstant())
    }

    @Test fun bikramSambatDatesAcrossYearAndMonthEdges() {
        // These two checks use consecutive days: the later one is the first of Baishakh, the
        // earlier one the last of Chaitra in the previous year.
        assertEquals("1 Baishakh 2081", NepaliCalendar.formatDate(on(2024, 4, 13), "en", NepaliCalendar.Style.SHORT))
        assertEquals("30 Chaitra 2080", NepaliCalendar.formatDate(on(2024, 4, 12), "en", NepaliCalendar.Style.SHORT))
        assertEquals("1 Magh 2082", NepaliCalendar.formatDate(on(2026, 1, 15), "en", NepaliCalendar.Style.SHORT))
        assertEquals("१ बैशाख २०८२ वि.सं.", NepaliCalendar.formatDate(on(2025, 4, 14), "ne", NepaliCalendar.Style.LONG))
        // The earliest date checked is expected to format to empty text.
        assertEquals("", NepaliCalendar.formatDate(on(1900, 1, 1), "en", NepaliCalendar.Style.SHORT))
    }

    @Test fun backTargetsSurviveMovesInsideAFeature() {
        val r = Router()
        r.go(Screen.Hub)
        r.openNotes()
        r.go(Screen.Today)
        r.openNotes()
        // After going from Hub to notes, then to Today and back to notes, the notes' return screen
        // is still Hub.
        assertEquals(Screen.Hub, r.notesReturn)
        r.openChat("bot.digibot")
        assertEquals(Screen.DigiBot, r.screen)
        // A chat id for the bot opens the DigiBot screen instead, and leaves the active chat id
        // empty.
        assertEquals("", r.activeChatId)
        r.openWorkspace("doc1")
        r.openDigiBot()
        assertEquals("DigiBot opened from a document goes back to the list", Screen.Workspace, r.digiBotReturn)
    }
}
