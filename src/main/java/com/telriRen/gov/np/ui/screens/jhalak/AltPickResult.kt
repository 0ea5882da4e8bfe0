/*
 * Runs importPicked for the URI and current mode, wrapping any thrown failure in a Result.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun resolveAltPick(
    ctx: Context,
    uri: Uri,
    mode: MutableState<CreateMode>,
) = runCatching { importPicked(ctx, uri, mode.value) }
