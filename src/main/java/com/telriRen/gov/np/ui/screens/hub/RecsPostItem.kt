/*
 * Renders one recommended feed post as a fixed 240×150dp card with a name line, an optional
 * handle, an optional article title, the body text and an optional recommendation reason. The body
 * gets fewer lines when a title is shown, so the text fits the fixed height. Tapping anywhere on
 * the card calls router.go(Screen.Status) and passes nothing about the post.
 */
package com.telriRen.gov.np.ui.screens.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.ChatWire
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.ui.theme.Tokens

/** One recommended-post card in the row of [RecsCard]; tapping it opens the status screen. */
@Composable
internal fun RecsPostItem(post: RecsApi.FeedPost, router: Router) {
  // Clip comes before background and border so both follow the rounded shape, and clickable comes
  // before padding so the padded area also takes taps.
  Column(Modifier
    .width(240.dp)
    .height(150.dp)
    .clip(Tokens.rCard)
    .background(Tokens.bgSurface)
    .border(0.5.dp, Tokens.border, Tokens.rCard)
    .clickable { router.go(Screen.Status) }
    .padding(14.dp)) {
    // A null or blank author name falls back to the handle, and to an empty string if that is null
    // too.
    Text(post.post.author_name?.takeIf { it.isNotBlank() } ?: post.handleText.orEmpty(),
      color = Tokens.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
      maxLines = 1, overflow = TextOverflow.Ellipsis)
    val handle = post.handleText
    if (handle != null) {
      Text(handle, color = Tokens.text3, fontSize = 11.5.sp, maxLines = 1)
    }
    Spacer(Modifier.height(6.dp))
    val title = post.post.article_title?.takeIf { it.isNotBlank() }
    if (title != null) {
      Text(title, color = Tokens.text, fontSize = 14.sp, fontWeight = FontWeight.Medium,
        maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    Text(ChatWire.displayText(post.post.body),
      color = Tokens.text2, fontSize = 13.sp,
      maxLines = if (title != null) 2 else 4,
      overflow = TextOverflow.Ellipsis)
    post.rec?.reason?.display?.takeIf { it.isNotBlank() }?.let {
      // This weighted spacer takes the leftover height of the fixed-height column, which pushes
      // the reason to the bottom of the card.
      Spacer(Modifier.weight(1f))
      Text(it, color = Tokens.text3, fontSize = 11.sp, maxLines = 1,
        overflow = TextOverflow.Ellipsis)
    }
  }
}
