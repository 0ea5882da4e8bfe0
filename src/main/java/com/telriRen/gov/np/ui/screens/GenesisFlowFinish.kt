/*
 * Completes the genesis setup through Nc2Admin, advancing the flow to step 3 on success or
 * recording an error on failure.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import javax.crypto.Cipher

internal suspend fun genesisFlowFinish(
    cipher: Cipher,
    rc: ByteArray?,
    step: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        Nc2Admin.genesis(cipher, rc)
        step.intValue = 3
    } catch (e: Throwable) {
        error.value = e.message ?: "Setup failed"
    } finally {
        // Runs on success and failure alike, so busy always clears.
        busy.value = false
        // Wipe the recovery code from memory once setup is over
        rc?.fill(0)
    }
}
