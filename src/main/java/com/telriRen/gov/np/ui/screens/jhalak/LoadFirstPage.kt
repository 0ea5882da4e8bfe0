/*
 * Starts a fresh sound listing by handing every shared state to load with append set to false. The
 * footer's load-more path uses append true instead.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

/**
 * This function suspends, so callers must launch it from a coroutine. Arguments are positional, so
 * their order must match load.
 */
internal suspend fun loadFirstPage(
    loadingState: MutableState<Boolean>,
    errState: MutableState<String?>,
    tabState: MutableState<SoundTab>,
    itemsState: MutableState<List<JhalakApi.Sound>>,
    cursorState: MutableState<String?>,
    queryState: MutableState<String>,
    trendingEmptyState: MutableState<Boolean>,
    categoryState: MutableState<String?>,
    categoriesState: MutableState<List<JhalakApi.SoundCategory>>,
) = load(
    loadingState, errState, tabState, itemsState, cursorState,
    queryState, trendingEmptyState, categoryState, categoriesState,
    append = false,
)
