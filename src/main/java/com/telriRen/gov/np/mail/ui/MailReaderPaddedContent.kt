/*
 * Renders the body of a mail thread reader in one of three states: a spinner while both the thread
 * detail and the error are unset, a lazy list of message cards once messages exist, or otherwise
 * an error view whose retry reloads through loadMailThreadDetail. The newest message comes first,
 * then older ones, which are cut to the latest three when there are more than four, until the user
 * asks for all. Link taps and image permission go through the shared onLink, trust and allowFor
 * helpers.
 */
package com.telriRen.gov.np.mail.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.mail.ImageMode
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.mail.MailPrefs
import com.telriRen.gov.np.mail.MailThreadDetail
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MailReaderPaddedContent(
  pad: PaddingValues,
  detailState: MutableState<MailThreadDetail?>,
  errorState: MutableState<String?>,
  colors: PaperColors,
  scope: CoroutineScope,
  threadId: String,
  loadImagesState: MutableState<Boolean>,
  flaggedState: MutableState<Boolean>,
  ctx: Context,
  expanded: SnapshotStateMap<String, Boolean>,
  showAllOlderState: MutableState<Boolean>,
  me: String,
  linkState: MutableState<Pair<String, String?>?>,
) {
  val detail = detailState.value
  // The spinner needs both values null, so a load error with no detail skips it and reaches the
  // error view below.
  if (detail == null && errorState.value == null) {
    Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
      CircularProgressIndicator(color = colors.green)
    }
    return
  }
  // A detail with an empty message list also falls through to the error view, which shows the
  // default text when errorState is null.
  if (detail != null && detail.messages.isNotEmpty()) {
    Column(Modifier.padding(pad).fillMaxSize()) {
      val messages = detail.messages
      val newest = messages.last()
      val older = messages.dropLast(1)
      val total = messages.size
      ThreadHeader(detail, me)
      HorizontalDivider(color = colors.border)
      // Long threads show only the three most recent older messages until expanded.
      val hidden = if (!showAllOlderState.value && older.size > 4) older.size - 3 else 0
      // With 6 older messages hidden is 3 and drop keeps the last three; with exactly 4 none are
      // hidden.
      val shownOlder = older.drop(hidden)
      // Remembered without keys, so every card gets the same lambda instance across
      // recompositions.
      val onLink: (String, String?) -> Unit = remember {
        { url, text ->
          if (url.startsWith("mailto:", ignoreCase = true)) {
            // mailto links open the composer seeded from the URL instead of setting linkState.
            MailNav.compose(seedFromMailto(url))
          } else {
            linkState.value = url to text
          }
        }
      }
      LazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        contentPadding = PaddingValues(top = 12.dp, bottom = 32.dp),
      ) {
        // The prefix keeps this key apart from older items, which use the bare message id, and
        // from the fixed string keys.
        item(key = "newest:${newest.id}") {
          MessageCard(
            message = newest,
            me = me,
            colors = colors,
            total = total,
            allowImages = allowFor(loadImagesState, newest),
            onTrust = { trust(scope, loadImagesState, newest) },
            onLink = onLink,
          )
        }
        if (older.isNotEmpty()) {
          item(key = "older-title") {
            OlderMessagesTitle(older.size, colors)
          }
        }
        if (hidden > 0) {
          item(key = "show-earlier") {
            // The flag lives in caller-owned state, so the full list stays shown across
            // recompositions.
            ShowEarlierRow(hidden, colors) { showAllOlderState.value = true }
          }
        }
        // A message id missing from the expanded map counts as collapsed, and the toggle flips it;
        // the newest card passes no expanded state.
        itemsIndexed(shownOlder, key = { _, m -> m.id }) { _, m ->
          MessageCard(
            message = m,
            me = me,
            colors = colors,
            total = total,
            allowImages = allowFor(loadImagesState, m),
            onTrust = { trust(scope, loadImagesState, m) },
            onLink = onLink,
            expanded = expanded[m.id] == true,
            onToggle = { expanded[m.id] = expanded[m.id] != true },
          )
        }
      }
    }
    return
  }
  Column(
    Modifier.padding(pad).fillMaxSize(),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    EmptyState(Icons.Filled.ErrorOutline, errorState.value ?: "Couldn't open this conversation.")
    // When detail is null, clearing the error first makes the next composition show the spinner
    // while the reload runs.
    Button(onClick = {
      errorState.value = null
      scope.launch {
        loadMailThreadDetail(
          threadId,
          loadImagesState,
          detailState,
          flaggedState,
          ctx,
          expanded,
          showAllOlderState,
          errorState,
        )
      }
    }) {
      Text("Retry")
    }
  }
}

/**
 * The sender is saved locally and the server call is launched without waiting, while
 * loadImagesState turns on images for every card in this thread at once.
 */
private fun trust(scope: CoroutineScope, loadImagesState: MutableState<Boolean>, m: MailMessage) {
  MailPrefs.trust(m.from.email)
  scope.launch { MailApi.allowSenderImages(m.from.email, true) }
  loadImagesState.value = true
  MailNav.toast("Images from ${m.from.email} will always load")
}

/**
 * Any one of these suffices; the first is the thread-wide switch that trust sets.
 */
private fun allowFor(loadImagesState: MutableState<Boolean>, m: MailMessage): Boolean =
  loadImagesState.value ||
    MailPrefs.imageMode == ImageMode.Always ||
    m.imagesAllowed ||
    MailPrefs.isTrusted(m.from.email)
