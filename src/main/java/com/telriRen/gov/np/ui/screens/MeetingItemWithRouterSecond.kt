/*
 * Renders the meeting at index i as a MeetingRow with the flag false. It uses the organizer-named
 * callbacks, which run the same steps as StartEncryptedMeeting and OpenMeeting.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api

internal class MeetingItemWithRouterSecond(private val items: List<Api.Meeting>, private val now: Long, private val router: Router, private val ctx: Context) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val m = items[i]
        MeetingRow(m, now, false,
            if (m.organizer_id == router.userId) StartEncryptedMeetingFromOrganizer(ctx, router, m) else null,
            OpenMeetingFromOrganizer(router, m))
    }
}
