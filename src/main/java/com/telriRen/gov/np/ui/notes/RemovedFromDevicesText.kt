/*
 * Shows one fixed sentence stating removal from all devices, including attachments and reminders.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object RemovedFromDevicesText {
    @Composable
    operator fun invoke() {
        Text("It's removed from all your devices, with its attachments and reminders.")
    }
}
