/*
 * Shows the outlined alarm icon when the object is called as a composable.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object NoteEditorAlarmIcon {
    @Composable
    operator fun invoke() {
        // A null content description leaves the icon with no spoken label.
        Icon(Icons.Outlined.Alarm, null)
    }
}
