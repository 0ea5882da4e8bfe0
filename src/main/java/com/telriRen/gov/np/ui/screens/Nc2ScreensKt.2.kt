package com.telriRen.gov.np.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.telriRen.gov.np.core.nc2.Nc2Keystore
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.Nc2App
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readStep(state: MutableIntState): Int {
    return state.intValue
}

private fun readKey(state: MutableState<ByteArray?>): ByteArray? {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readError(state: MutableState<String?>): String? {
    return state.value
}

// Creates the approval key, then asks for biometric confirmation before binding the keys.
private fun genesisFlowFinish(
    activity: FragmentActivity?,
    ctx: Context,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
    step: MutableIntState,
    genesisForCallback: ByteArray?
) {
    // Without an activity no prompt can be shown, so nothing changes and no error appears.
    val act = activity ?: return
    genesisFlowSetError(errorState, null)
    writeBusy(busyState, true)
    try {
        // The key must exist before the prompt, because the cipher factory below opens it.
        Nc2Keystore.createAkKey(Nc2Admin.strongBiometric(ctx))
    } catch (e: Throwable) {
        // Clear busy on every failure path so the user can retry.
        writeBusy(busyState, false)
        genesisFlowSetError(errorState, "This phone's secure hardware refused to create the approval key")
        return
    }
    Nc2Auth.run(
        act,
        "Set up secure messaging",
        { Nc2Keystore.akCipher(forEncryption = true) },
        { cipher -> onCipherReady(scope, genesisForCallback, step, errorState, busyState, cipher) },
        { message ->
            writeBusy(busyState, false)
            genesisFlowSetError(errorState, message)
        }
    )
}

private fun onCipherReady(
    scope: CoroutineScope,
    bs: ByteArray?,
    step: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    cipher: Cipher
) {
    scope.launch {
        try {
            val pair = Nc2App.bindNc2Keys(cipher, bs)
            // Commit only after binding succeeds; step 2 is reached only on this path.
            Nc2App.commitNc2Ready(pair.first, pair.second)
            busy.value = false
            step.intValue = 2
        } catch (e: Exception) {
            busy.value = false
            error.value = e.message ?: "Setup failed"
        }
    }
}

private fun onBiometricSuccess(
    c: ByteArray,
    activity: FragmentActivity?,
    ctx: Context,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    step: MutableIntState
) {
    // Copy the bytes so that later changes to the caller's array cannot alter what gets bound.
    val bs = c.copyOf()
    genesisFlowFinish(activity, ctx, error, busy, scope, step, bs)
}

private fun onDismissRequest(
    busy: MutableState<Boolean>,
    activity: FragmentActivity?,
    ctx: Context,
    error: MutableState<String?>,
    scope: CoroutineScope,
    step: MutableIntState
) {
    // Ignored while busy, so a dismiss during a running setup cannot start a second key creation
    // and prompt.
    if (!readBusy(busy)) {
        genesisFlowFinish(activity, ctx, error, busy, scope, step, null)
    }
}
