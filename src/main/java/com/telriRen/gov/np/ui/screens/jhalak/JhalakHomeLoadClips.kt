/*
 * Fetches up to 12 clips and replaces clips with the returned items only when the call succeeds.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal suspend fun loadClips(clips: MutableState<List<JhalakApi.Video>>) {
  runCatching{JhalakApi.clipsFeed(limit=12)}.onSuccess{clips.value = it.items}
}
