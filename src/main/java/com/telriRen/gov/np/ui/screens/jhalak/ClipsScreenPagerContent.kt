/*
 * Renders one page of a clips pager from the video at pageNo. Pages near the current one get a
 * ClipPage whose callbacks change the caller's items list, snack states and undo state. Edits
 * replace a video with the same id, deletes and hides remove matching entries, and errors go to
 * snack. A recommendation action copies the list first, removes the clip and related clips, then
 * stores an undo that restores the copy and launches the supplied undo in screenScope.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.ui.screens.RecsRemoval

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.abs

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun PagerScope.ClipsScreenPagerContent(
   items: SnapshotStateList<JhalakApi.Video>,
   pager: PagerState,
   clipRecs: SnapshotStateMap<String, RecsApi.Rec>,
   router: Router,
   recsOn: MutableState<Boolean?>,
   snack: MutableState<String?>,
   undoSnack: MutableState<String?>,
   screenScope: CoroutineScope,
   undoAction: MutableState<(() -> Unit)?>,
   pageNo: Int,
) {
   // Pages further than one away from the current page only get a dark placeholder.
       // pageNo must be a valid index into items, so the pager's page count has to follow
       // items.size or this throws.
       val clip = items[pageNo]
       // settled is true only when the pager has both stopped on and is showing this page, so it
       // is false while a swipe is in progress. The four remembered callbacks keep the same
       // instances across recompositions, while onAct is rebuilt each time with the current clip.
       if (abs(pager.currentPage - pageNo) <= 1) ClipPage(
           router, clip,
           settled = pager.settledPage == pageNo && pager.currentPage == pageNo,
           onUpdated = remember<(JhalakApi.Video) -> Unit> { { nv -> items.indexOfFirst { it.id == nv.id }.let { i -> if (i >= 0) items[i] = nv } } },
           onDeleted = remember<(String) -> Unit> { { id -> items.removeAll { it.id == id } } },
           onOpError = remember<(String) -> Unit> { { m -> snack.value = m } },
           onHide = remember<(String) -> Unit> { { uid -> items.removeAll { it.owner.user_id == uid } } },
           recs = clipRecs[clip.id], recsEnabled = recsOn.value == true,
           onAct = { msg, act, undo ->
               val before = items.toList()
               items.removeAll {
                   (it.id == clip.id) || when (act) {
                       // Item removes only this clip. Topic removes clips whose entry in clipRecs
                       // has a topic with that slug, and clips with no entry are kept. Author
                       // strips a leading '@', so an owner handle "@ram" matches "ram". The list
                       // is restored before undo() is launched, so it is back at once.
                       RecsRemoval.Item -> false
                       is RecsRemoval.Topic -> clipRecs[it.id]?.topics?.any { t -> t.slug == act.slug } == true
                       is RecsRemoval.Author -> it.owner.handle?.trimStart('@') == act.handle
                   }
               }
               undoSnack.value = msg
               undoAction.value = { items.apply { clear(); addAll(before) }
                  screenScope.launch { undo() } }
           },
       ) else Box(Modifier.fillMaxSize().background(Jx.dark))
}
