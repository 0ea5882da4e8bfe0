/*
 * Shows a toggle for which feed tab opens first: on means "following" and off means "for_you". The
 * toggle's checked state comes from p.default_tab. Each flip sends the chosen tab through
 * feedPreferencesDialogPut, along with a copy of the prefs holding that tab.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun StartOnFollowingToggleItem(
    c: ChatColors,
    p: RecsApi.Prefs,
    scope: CoroutineScope,
    prefs: androidx.compose.runtime.MutableState<RecsApi.Prefs?>,
    onChanged: (RecsApi.Prefs) -> Unit,
    failMsg: String,
    snack: androidx.compose.runtime.MutableState<String?>,
    undo: androidx.compose.runtime.MutableState<(suspend () -> Unit)?>,
) {
                // Any default_tab other than "following", including "for_you", shows the toggle
                // off.
                Toggle(c, Icons.AutoMirrored.Outlined.ViewList,
                    nl("Start on Following", "फलोइङबाट सुरु गर्नुहोस्"),
                    nl("Open the feed on posts from people you follow, newest first.",
                        "फिड फलो गरेका मानिसका नयाँ पोस्टबाट खोल्नुहोस्।"),
                    p.default_tab == "following") { v ->
                    val tab = if (v) "following" else "for_you"
                    // The map entry and the copy set default_tab to the same string, so the
                    // request and the local prefs agree.
                    feedPreferencesDialogPut(scope, prefs, onChanged, failMsg, snack, undo,
                        mapOf("default_tab" to tab)) { it.copy(default_tab = tab) }
                }
}
