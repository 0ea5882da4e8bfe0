/*
 * Adds a navigation row that shows how many accounts are restricted. Tapping it writes
 * "restricted" into the shared sub-screen state.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl

/**
 * The count comes from ChatSafety.restricted.size, read when the row composes.
 */
@Composable internal fun LazyItemScope.PrivacyRestrictedItem(sub: MutableState<String>) = PNav(
    Icons.Filled.RemoveCircleOutline, nl("Restricted accounts", "सीमित खाताहरू"),
    countText(ChatSafety.restricted.size)) { sub.value = "restricted" }
