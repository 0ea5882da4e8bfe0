package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl

internal class HomeScreenRequestsItem(
    private val reqCount: Int,
    private val showRequests: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {

  @Composable
  override operator fun invoke(item: LazyItemScope) {
    run {
      // The preview shows reqCount in both languages, e.g. 3 gives "3 waiting". A tap only sets
      // showRequests to true.
      ChatRow(
          avatar = ComposableSingletonsHomeScreenKt.lambda_1_app_release,
          name = nl("Message requests", "सन्देश अनुरोध"),
          suffix = null,
          timestamp = "",
          preview = nl("$reqCount waiting", "$reqCount पर्खिरहेका"),
          showLock = false,
          showAttach = false,
          unread = 0,
      ) { showRequests.value = true }
    }
  }
}
