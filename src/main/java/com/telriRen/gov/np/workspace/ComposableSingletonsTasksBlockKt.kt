/*
 * Holds one composable lambda showing a localized "Add a task" label, created once and then
 * reused.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal object ComposableSingletonsTasksBlockKt {
    internal val lambda_1: @Composable () -> Unit = {
        Text(nl("Add a task", "कार्य थप्नुहोस्"))
    }
}
