package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.initialsOf
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors
import com.telriRen.gov.np.ui.chat.rememberChatColors

/** The feed's "People to follow" row: suggested people (kept in [RecsCache] while fresh) as cards with a follow button. */
@Composable
internal fun PeopleToFollowRow(router: Router) {
    val colors = rememberChatColors()
    val scope = rememberCoroutineScope()
    var people by remember { mutableStateOf(RecsCache.people?.takeIf { RecsCache.fresh(RecsCache.peopleAt) }) }
    LaunchedEffect(Unit) {
        if (people == null) runCatching { RecsApi.people() }.onSuccess {
            RecsCache.people = it; RecsCache.peopleAt = System.currentTimeMillis(); people = it
        }
    }
    val list = people
    // Nothing to suggest, or the suggestions could not load: the row is left out.
    if (list.isNullOrEmpty()) return
    Column {
        Section(colors, nl("People to follow", "फलो गर्न मानिसहरू"))
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(list.size, key = PeopleToFollowKey({ (it as RecsApi.Person).user_id }, list),
                contentType = PeopleToFollowContentType(PeopleToFollowDefaultContentType, list)) { i ->
                PeopleToFollowItemContent(list, "people_to_follow", colors, router, scope)(this, i)
            }
        }
    }
}

/** A person's round picture, or their initials on a plain circle when there is none. */
@Composable
internal fun Avatar(colors: ChatColors, name: String?, photoId: String?, sizeDp: Int) {
    PersonAvatar(initialsOf(name.orEmpty()), photoId, sizeDp)
}
