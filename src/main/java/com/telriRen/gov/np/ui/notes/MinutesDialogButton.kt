/*
 * Shows a button that drafts meeting minutes from a note's body or its speaker turns and passes
 * the Markdown result to onMinutes. A click sets busy, which disables the button. A coroutine then
 * gathers attendees and transcript lines and asks RecordingsApi for minutes. If that call throws
 * or returns null, a toast explains and minutesRules drafts the minutes on the phone.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.notes.record.Minutes
import com.telriRen.gov.np.notes.record.RecordingsApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MinutesDialogButton(
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    body: String,
    turns: List<Triple<Long, String, String>>,
    title: String,
    startedMs: Long,
    ctx: Context,
    onMinutes: (String) -> Unit,
    dateLine: String,
    consent: MutableState<Boolean>,
) {
    run {
        // The label follows consent, which is also sent with the server call at the moment of the
        // click.
        TextButton(
            onClick = {
                busy.value = true
                scope.launch {
                    // Generic speaker labels ("Speaker", "S1", ...) are not attendees.
                    val attendees =
                        (attendeesOf(body) + turns.map { it.second })
                            .filter { it != "Speaker" && !Regex("^S\\d+$").matches(it) }
                            .distinct()
                    // With no turns, each non-blank line of Markdown.plain(body) becomes a turn at
                    // time 0 spoken by "Speaker".
                    val lines =
                        if (turns.isEmpty()) {
                            Markdown.plain(body).split('\n').filter { it.isNotBlank() }.map {
                                Triple(0L, "Speaker", it)
                            }
                        } else {
                            turns
                        }
                    val res = runCatching {
                        // The date uses the device's default time zone, with fixed digits from
                        // Locale.ROOT.
                        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(startedMs))
                        RecordingsApi.minutes(lines, attendees, title, date, consent.value)
                    }.getOrNull()
                    // Cleared before either branch runs, so the button is enabled again even when
                    // the local fallback is used.
                    busy.value = false

                    val minutes =
                        if (res == null) {
                            Toast.makeText(
                                ctx, "Offline: minutes were drafted on this phone by simple rules.",
                                Toast.LENGTH_LONG,
                            ).show()
                            // The fallback gets the original turns and body, not the lines built
                            // above.
                            minutesRules(title, dateLine, turns, body)
                        } else {
                            // A blank notice, or the literal text "null", shows no toast.
                            val notice = res.optString("notice").takeIf { it.isNotBlank() && it != "null" }
                            notice?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() }
                            Minutes.fromServer(res, title, dateLine, attendees).toMarkdown()
                        }
                    onMinutes(minutes)
                }
            },
            enabled = !busy.value,
        ) { Text(if (consent.value) "Send and draft" else "Draft with rules") }
    }
}
