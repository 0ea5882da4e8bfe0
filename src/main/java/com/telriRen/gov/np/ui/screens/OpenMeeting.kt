/*
 * Click handler that records the meeting's code as router.activeMeetingCode and then navigates to
 * Screen.Meeting.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api

internal class OpenMeeting(private val router: Router, private val meeting: Api.Meeting) : () -> Unit {
    override fun invoke() {
        // Set before go runs, so the code is already stored when navigation starts.
        router.activeMeetingCode = meeting.code
        router.go(Screen.Meeting)
    }
}
