/*
 * Performs the same two steps as OpenMeeting: store meeting.code as router.activeMeetingCode, then
 * call router.go(Screen.Meeting).
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api

internal class OpenMeetingFromOrganizer(private val router: Router, private val meeting: Api.Meeting) : () -> Unit {
    override fun invoke() {
        router.activeMeetingCode = meeting.code
        router.go(Screen.Meeting)
    }
}
