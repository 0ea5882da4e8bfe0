/*
 * Bundles the home screen's sign-in flag, items, state holders, router and coroutine scope into a
 * function of LazyListScope, so a lazy list builder can run jhalakHomeContent with all of them.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.Router
import kotlinx.coroutines.CoroutineScope

internal class JhalakHomeLambda13(private val signedIn: Boolean, private val items: List<Any>,
  private val stateList: SnapshotStateList<Any>, private val router: Router,
  private val trayState: MutableState<Any>, private val livesState: MutableState<Any>,
  private val clipsState: MutableState<Any>, private val pageState: MutableIntState,
  private val loadingState: MutableState<Any>, private val errorState: MutableState<Any>,
  private val queryState: MutableState<Any>, private val filterState: MutableState<Any>,
  private val scope: CoroutineScope) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        // Arguments pass through in constructor order, with the receiving listScope appended last;
        // the class adds no logic of its own.
        jhalakHomeContent(signedIn, items, stateList, router, trayState, livesState, clipsState,
            pageState, loadingState, errorState, queryState, filterState, scope, listScope)
    }
}
