/*
 * Deferred action that calls startEncryptedMeeting with the stored context, the router and only
 * the meeting's code.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api

internal class StartEncryptedMeeting(private val ctx: Context, private val router: Router, private val meeting: Api.Meeting) : () -> Unit {
    override fun invoke() {
        startEncryptedMeeting(ctx, router, meeting.code)
    }
}
