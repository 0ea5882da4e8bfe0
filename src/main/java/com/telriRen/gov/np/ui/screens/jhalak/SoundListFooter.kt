/*
 * Chooses what appears below the sound list from shared state: a spinner while loading, a
 * load-more button while a cursor remains, or an empty placeholder. The load-more button launches
 * load with append true and passes the same states the first-page path uses. When no branch
 * matches, nothing is drawn.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.SoundListFooter(
    loadingState: MutableState<Boolean>,
    cursorState: MutableState<String?>,
    scope: CoroutineScope,
    errState: MutableState<String?>,
    tabState: MutableState<SoundTab>,
    itemsState: MutableState<List<JhalakApi.Sound>>,
    queryState: MutableState<String>,
    trendingEmptyState: MutableState<Boolean>,
    categoryState: MutableState<String?>,
    categoriesState: MutableState<List<JhalakApi.SoundCategory>>,
    uploadingState: MutableState<Boolean>,
) {
    when {
        // This branch is checked first, so the load-more button stays hidden while a request is in
        // flight. That prevents a second append from being tapped.
        loadingState.value -> Box(
            Modifier.fillMaxWidth().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Jx.accent,
                strokeWidth = 2.dp,
            )
        }
        // A non-null cursor means another page can be fetched. The click launches load in the
        // given scope because it suspends and cannot run inside composition.
        cursorState.value != null -> TextButton(
            onClick = {
                scope.launch {
                    load(
                        loadingState, errState, tabState, itemsState, cursorState,
                        queryState, trendingEmptyState, categoryState, categoriesState, append = true,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { LoadMoreLabel() }
        // The placeholder shows only when there are no items and no error, so an error is never
        // hidden behind it. Its action sets uploadingState to true.
        itemsState.value.isEmpty() && errState.value == null -> EmptySounds(
            tabState.value,
            queryState.value,
            { uploadingState.value = true },
        )
    }
}
