/*
 * Renders one upload job inside a lazy list by looking it up by index and giving JobRow three
 * actions built from it.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telriRen.gov.np.core.jhalak.JhalakUploads

import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.JobItemContent(
    index: Int,
    items: List<JhalakUploads.Job>,
    ctx: Context,
    scope: CoroutineScope,
    itemsState: SnapshotStateList<JhalakUploads.Job>
) {
    val j = items[index]
    // The job is read from items, but only the third action receives the coroutine scope and the
    // mutable itemsState list.
    JobRow(j, JobRowAction1(ctx, j), JobRowAction2(ctx, j), JobRowAction3(scope, ctx, j, itemsState))
}
