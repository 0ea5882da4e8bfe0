/*
 * Renders the meetings block of a lazy list item: a label, then one of three states, which are a
 * loading placeholder, a quiet empty message, or a card of tappable meeting rows. Loading is
 * decided by whether meetingsState holds null, while the rows shown come from todaysMeetings, so
 * the caller passes the listed meetings separately from the raw state. Tapping a row hands that
 * meeting's code to the router.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun LazyItemScope.MeetingsSection(
    c: PaperColors,
    todaysMeetings: List<Api.Meeting>,
    meetingsState: MutableState<List<Api.Meeting>?>,
    router: Router,
) {
    SectionLabel(c, "Meetings")
    Spacer(Modifier.height(6.dp))
    // A null value means nothing has arrived yet; an empty non-null list counts as loaded and
    // falls through to the todaysMeetings check.
    val loading = meetingsState.value == null
    // Loading is checked first, so an empty todaysMeetings shows the placeholder rather than the
    // empty message while the state is still null.
    when {
        loading -> Loading(c)
        todaysMeetings.isEmpty() -> Quiet(c, "No more meetings today")
        else -> PaperCard(c) {
            todaysMeetings.forEachIndexed { i, m ->
                if (i > 0) HorizontalDivider(
                    Modifier.padding(vertical = 8.dp),
                    color = c.border,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { router.openMeeting(m.code) },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 72dp time column makes every title start at the same horizontal
                    // position, whatever the width of the time text.
                    Column(
                        modifier = Modifier.width(72.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            NotesFormat.time(m.start_ts_ms),
                            color = c.green,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text("${m.duration_min} min", color = c.ink3, fontSize = 12.sp)
                    }
                    Text(
                        m.title,
                        modifier = Modifier.weight(1f),
                        color = c.ink,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}
