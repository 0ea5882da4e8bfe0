/*
 * Wraps the call icon in an icon button whose click runs the voice-call action for the same
 * contact.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api

/** The row's trailing Call affordance, routed through [VoiceCallAction]. */
internal fun PersonRowCallButton(router: Router, contact: Api.Contact): @Composable RowScope.() -> Unit = @Composable {
    IconButton(onClick = VoiceCallAction(router, contact)) {
        // CallIcon returns a composable lambda rather than drawing anything itself, so the
        // trailing () invokes it here.
        CallIcon(contact)()
    }
}
