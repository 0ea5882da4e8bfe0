package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import javax.crypto.Cipher

internal suspend fun saveRecoveryCode(
    code: ByteArray,
    cipher: Cipher,
    has: MutableState<Boolean>,
    current: MutableState<String>,
    newCode: MutableState<ByteArray?>,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The existing code is only sent when one is already set
        val old = if (has.value) current.value else null
        Nc2Admin.setRecoveryCode(code, old, cipher)
        // Wipe the plaintext code once it has been stored
        code.fill(0)
        newCode.value = null
        // Later saves then pass current as the old code.
        has.value = true
        done.value = true
    } catch (e: Throwable) {
        error.value = e.message
    }
    // Cleared on success and failure alike; on failure the code is not wiped and newCode keeps its
    // value.
    busy.value = false
}
