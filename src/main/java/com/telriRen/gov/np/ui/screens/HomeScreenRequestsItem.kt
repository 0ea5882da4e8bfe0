/*
 * Shows one home-list row for waiting message requests, with a mail icon and reqCount in its
 * preview. Tapping the row sets the shared showRequests state to true.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mail

@Composable
internal fun LazyItemScope.HomeScreenRequestsItem(reqCount: Int, showRequests: MutableState<Boolean>) {
    run {
      // This row is not a conversation, so handle, timestamp, lock, attachment and unread are all
      // left empty or off.
      ChatRow(
          avatar = { IconAvatar(Icons.Filled.Mail, listOf(Tokens.info, Tokens.accent)) },
          name = nl("Message requests", "सन्देश अनुरोध"),
          handle = null,
          ts = "",
          preview = nl("$reqCount waiting", "$reqCount पर्खिरहेका"),
          encrypted = false,
          attachment = false,
          unread = 0,
      ) { showRequests.value = true }
    }
}
