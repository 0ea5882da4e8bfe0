/*
 * Renders a text button that asks the server to switch the user to a chosen number, sharing busy,
 * error and confirmation state with the caller. A click marks the screen busy, clears the old
 * error and launches the request on the caller's scope. Success hands the new number to onChanged,
 * and a server error gets a message chosen by its error code.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.DigiNumberApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ChangeNumberButton(
    option: DigiNumberApi.Option,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    confirming: MutableState<Boolean>,
    scope: CoroutineScope,
    reloadKey: MutableIntState,
    onChanged: (DigiNumberApi.Mine) -> Unit,
) {
    TextButton(
        enabled = !busy.value,
        onClick = {
            busy.value = true; error.value = null
            scope.launch {
                try { onChanged(DigiNumberApi.change(option.number)) }
                catch (e: Api.ServerError) {
                    when (DigiNumberApi.errorCode(e)) {
                        "not_offered" -> {
                            confirming.value = false
                            // Incrementing the counter tells whatever reads reloadKey to reload,
                            // after the confirm step is closed.
                            reloadKey.intValue++
                            error.value = "That number expired. Pick again."
                        }
                        "change_locked" -> error.value = "Your number can no longer be changed."
                        else -> error.value = "Couldn't change your number. Try again."
                    }
                } catch (_: Throwable) { error.value = "Couldn't reach the server. Check your connection." }
                // Reached after success or any caught failure, so the button is enabled again.
                busy.value = false
            }
        },
    ) {
        Text(if (busy.value) "Changing" else "Change number",
             color = Dn.danger, fontWeight = FontWeight.SemiBold)
    }
}
