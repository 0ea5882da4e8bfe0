/*
 * Renders the body of an interest picker: a heading and hint, a scrollable block of topic chips,
 * an optional error line, then a submit button and a Not-now link. The caller's chosen list is
 * handed to both TopicChips calls and drives the submit label and its enabled state. Tapping
 * submit marks saving, clears the error, and in the caller's scope replaces the stored preferences
 * with the chosen topics. A non-null result goes to onSaved. A null result becomes an error
 * message under the chips.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The sheet's body, the catalog chips above a fixed Continue and Not-now bar, so a topic that scrolls away never takes the way forward with it. */
@Composable
internal fun ColumnScope.InterestPickerSheetContent(
    colors: ChatColors,
    chosen: SnapshotStateList<String>,
    onDismiss: () -> Unit,
    catalog: List<RecsApi.CatalogTopic>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    onSaved: (RecsApi.Prefs) -> Unit,
) {
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp).padding(bottom = 16.dp)) {
        Text(nl("What are you into?", "तपाईंलाई के मन पर्छ?"), color = colors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            nl(
                "Pick at least 3 so For you starts with things you care about. Change them any time in Settings, Feed preferences.",
                "कम्तीमा ३ छान्नुहोस्, ताकि तपाईंको फिड तपाईंलाई मन पर्ने कुराबाट सुरु होस्। सेटिङ, फिड प्राथमिकतामा जहिले पनि बदल्न सकिन्छ।",
            ),
            color = colors.muted, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(14.dp))
        // Only the chips scroll, in their own box, so the submit bar stays put at
        // every font scale and screen height and can never end up off-screen.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // Topics whose group is "region" or "place" go under the Places heading, and every
            // other topic is listed first, in catalog order within each half.
            val (places, others) = catalog.partition { it.group == "region" || it.group == "place" }
            TopicChips(colors, others, chosen)
            // The Places heading is drawn only when at least one place topic exists, so an
            // all-topic catalog shows one plain chip block.
            if (places.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text(nl("Places", "ठाउँहरू"), color = colors.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                TopicChips(colors, places, chosen)
            }
        }
        // The error line shows only while error holds text, and each submit tap clears it first.
        error.value?.let { Text(it, color = colors.danger, fontSize = 12.5.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(14.dp))
        // Readiness counts list entries: with 1 chosen the label reads "Pick 2 more", and at 3 or
        // more it reads Continue.
        val ready = chosen.size >= 3
        val submitting = saving.value
        // Disabling while saving is true means a second tap during an in-flight request does
        // nothing.
        val enabled = ready && !submitting
        Text(
            nl(if (ready) "Continue" else "Pick ${3 - chosen.size} more", if (ready) "जारी राख्नुहोस्" else "अझै ${3 - chosen.size} छान्नुहोस्"),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (enabled) colors.accent else colors.rule)
                .clickable(enabled = enabled) {
                    // Saving is set before the coroutine starts, so the button greys out on the
                    // very next recomposition.
                    saving.value = true
                    error.value = null
                    scope.launch {
                        // The toList copy fixes the request to the topics chosen at tap time,
                        // tagged with the "onboarded" source.
                        val saved = RecsApi.replacePrefs(interests = chosen.toList(), source = "onboarded")
                        // Saving is cleared before branching, so the button re-enables after both
                        // success and failure.
                        saving.value = false
                        if (saved != null) onSaved(saved) else error.value = nl("Could not save, try again.", "सेभ गर्न सकिएन, फेरि प्रयास गर्नुहोस्।")
                    }
                }
                .padding(vertical = 13.dp),
            color = if (enabled) colors.onAccent else colors.muted,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // Not now only calls onDismiss and never writes preferences.
        Text(
            nl("Not now", "अहिले होइन"),
            Modifier.fillMaxWidth().clickable(onClick = onDismiss).padding(vertical = 12.dp),
            color = colors.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
    }
}
