/*
 * Behaves like StartEncryptedMeeting; MeetingItemWithRouterSecond builds it only for rows whose
 * organizer_id matches router.userId.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api

internal class StartEncryptedMeetingFromOrganizer(private val ctx: Context, private val router: Router, private val meeting: Api.Meeting) : () -> Unit {
    override fun invoke() {
        startEncryptedMeeting(ctx, router, meeting.code)
    }
}
