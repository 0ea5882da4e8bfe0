package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api.PersonHit

/** One search hit in the Find tab: the person, a follow-back note and their follow button. */
@Composable internal fun LazyItemScope.PersonItemContent(items: List<*>, router: Router, results: MutableState<List<PersonHit>>, index: Int) {
    // Every entry in items must be a PersonHit, or the cast throws.
    val hit = items[index] as PersonHit
    // Only mention a follow-back when it is not already mutual
    val subtitle = if (hit.follows_me && hit.status != "following") "Follows you" else null
    // The follow button reports new statuses through results, so this row and its subtitle
    // redraw.
    PersonRow(name = hit.display_name, subtitle = subtitle, avatarPhotoId = hit.avatar_photo_id, initials = hit.initials, verified = hit.verified, onClick = OpenPersonAction(router, hit)) { PersonRowContent(hit, results) }
}
