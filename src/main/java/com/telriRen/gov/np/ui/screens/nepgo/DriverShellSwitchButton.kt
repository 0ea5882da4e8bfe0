package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The driver shell's "Switch to Rider" affordance. Emits a plain
 * [GhostButton] preceded by a fixed vertical spacer.
 */
internal class DriverShellSwitchButton(
    private val switching: Boolean,
    private val requestSwitch: () -> Unit,
) {
    /**
     * As a ColumnScope extension, this can only be called from inside a Column.
     */
    @Composable
    fun ColumnScope.Render() {
        // The 10dp spacer always comes first, keeping the button apart from whatever sits above
        // it.
        Spacer(Modifier.height(10.dp))
        // busy mirrors switching, so the button shows the switch as in progress.
        GhostButton(
            label = "Switch to Rider",
            modifier = Modifier.fillMaxWidth(),
            busy = switching,
            trailing = NgIcons.swap,
            onClick = requestSwitch,
        )
    }
}
