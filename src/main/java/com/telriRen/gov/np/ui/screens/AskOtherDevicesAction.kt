/*
 * Callable action that launches Nc2.askOtherDevices in the given scope and returns without
 * waiting.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.nc2app.Nc2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AskOtherDevicesAction(private val scope: CoroutineScope) : () -> Unit {
    override fun invoke() {
        scope.launch { Nc2.askOtherDevices() }
    }
}
