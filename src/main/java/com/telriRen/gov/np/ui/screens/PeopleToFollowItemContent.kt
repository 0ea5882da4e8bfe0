/*
 * Draws one person's card in a lazy list, looking the person up by index in items. Each card
 * records an impression per user_id and opens the person through the router when tapped. It also
 * offers a follow button whose state is read from the Connections following and requested sets
 * each time the card is composed. The follow request runs in the supplied coroutineScope, not in
 * the composable itself.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PeopleToFollowItemContent(
    private val items: List<RecsApi.Person>,
    private val surface: String,
    private val colors: ChatColors,
    private val router: Router,
    private val coroutineScope: CoroutineScope,
) {

    /**
     * itemScope is never read. index must fall inside items, or items[index] throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val person = items[index]
        val isFollowing = Connections.following.contains(person.user_id)
        val isRequested = Connections.requested.contains(person.user_id)
        // Keyed on user_id, so the impression is recorded when the card first composes. It is
        // recorded again only if this slot later holds a different person, not on every
        // recomposition.
        LaunchedEffect(person.user_id) {
            recordPersonImpression(person, surface)
        }
        // clip comes before background and border so both follow the 14 dp corners. padding comes
        // after clickable so taps on the padded edge also open the person.
        Column(
            modifier = Modifier
                .width(150.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surface)
                .border(0.5.dp, colors.rule, RoundedCornerShape(14.dp))
                .clickable(onClick = PeopleToFollowOpenAction(person, router, surface))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(colors, person.name, person.avatar_photo_id, 56)
            Spacer(Modifier.height(8.dp))
            // A null or blank name falls back to the handle, then to a fixed label from nl.
            Text(
                text = person.name?.takeIf { it.isNotBlank() } ?: person.handleText ?: nl("Member", "\u0938\u0926\u0938\u094d\u092f"),
                color = colors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The handle line is dropped entirely when handleText is null.
            person.handleText?.let { handle ->
                Text(
                    text = handle,
                    color = colors.muted,
                    fontSize = 12.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The fixed 30 dp height keeps this area the same size whether the reason is missing,
            // one line or two. A null reason shows as empty text.
            Text(
                text = person.reason ?: "",
                modifier = Modifier
                    .height(30.dp)
                    .padding(top = 2.dp),
                color = colors.faint,
                fontSize = 11.5.sp,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            // Following is checked before Requested, so a user in both sets shows Following. Both
            // of those states grey the button and disable taps, so only the Follow state sends a
            // request.
            Text(
                text = when {
                    isFollowing -> nl("Following", "\u092b\u0932\u094b \u0917\u0930\u094d\u0926\u0948")
                    isRequested -> nl("Requested", "\u0905\u0928\u0941\u0930\u094B\u0927 \u0917\u0930\u093F\u092F\u094B")
                    else -> nl("Follow", "\u092b\u0932\u094b")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isFollowing || isRequested) colors.rule else colors.accent)
                    .clickable(enabled = !isFollowing && !isRequested) {
                        // The request is launched in the passed coroutineScope rather than one
                        // tied to this card. The label changes only once the Connections sets hold
                        // the user on a later composition.
                        coroutineScope.launch { Connections.follow(person.user_id) }
                    }
                    .padding(vertical = 7.dp),
                color = if (isFollowing || isRequested) colors.ink else colors.onAccent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
