/*
 * Checks two NepGo rules at their edges: scheduleProblem returns a message or null for a pickup
 * time against a fixed now, and phoneProblem returns non-null for a rejected phone.
 */
package com.telriRen.gov.np

import com.telriRen.gov.np.ui.screens.nepgo.phoneProblem
import com.telriRen.gov.np.ui.screens.nepgo.scheduleProblem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Rules the NepGo jobs rest on: the booking window of a scheduled ride and the emergency-contact phone check. */
class NepGoRulesTest {
    private val now = 1_800_000_000_000L
    /**
     * One minute in milliseconds; each case is built from it against the fixed now.
     */
    private val min = 60_000L

    @Test fun aScheduledRideIsBookedTwentyMinutesToSevenDaysAhead() {
        assertEquals("Choose a time at least 20 minutes from now.", scheduleProblem(now + 19 * min, now))
        assertNull(scheduleProblem(now + 20 * min, now))
        // 7 × 24 × 60 = 10,080 minutes, so exactly seven days ahead is still allowed, and one
        // minute more is not.
        assertNull(scheduleProblem(now + 7 * 24 * 60 * min, now))
        assertEquals("You can schedule up to 7 days ahead.", scheduleProblem(now + 7 * 24 * 60 * min + min, now))
    }

    @Test fun anEmergencyPhoneNeedsSevenToFifteenDigits() {
        // An empty phone passes, as does one with a plus, spaces and a dash.
        assertNull(phoneProblem(""))
        assertNull(phoneProblem("+977 980-1234567"))
        assertNotNull(phoneProblem("98012"))
        assertNotNull(phoneProblem("(980) 1234567"))
    }
}
