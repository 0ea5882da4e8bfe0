/*
 * Adds a navigation row that shows how many message requests there are. Tapping it writes
 * "requests" into the shared sub-screen state.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkChatUnread
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl

/**
 * The count is read from ChatSafety.requests.size each time this row composes.
 */
@Composable internal fun LazyItemScope.PrivacyMessageRequestsItem(sub: MutableState<String>) = PNav(
    Icons.Filled.MarkChatUnread, nl("Message requests", "सन्देश अनुरोध"),
    countText(ChatSafety.requests.size)) { sub.value = "requests" }
