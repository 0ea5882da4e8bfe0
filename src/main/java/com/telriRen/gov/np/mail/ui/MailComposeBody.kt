/*
 * Renders the mail compose form as a vertically scrolling column: sender, recipients, subject,
 * attachment chips, the body, and an optional quoted-text disclosure. All form state arrives
 * through the constructor as snapshot state owned by the caller, so this class reads and writes it
 * but keeps none of its own beyond remembered scroll and transformation objects. Every edit to
 * recipients, subject, body or attachments goes through touched with the shared dirty and status
 * holders. Cc and Bcc fields and the quoted text appear only while their boolean states are true.
 */
package com.telriRen.gov.np.mail.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.mail.MailAddr
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope

// ──────────────────── COMPOSE SCREEN ─────────────────────────────────

class MailComposeBody(
    private val colors: PaperColors,
    private val to: SnapshotStateList<MailAddr>,
    private val pendingInput: SnapshotStateMap<String, String>,
    private val cc: SnapshotStateList<MailAddr>,
    private val bcc: SnapshotStateList<MailAddr>,
    private val atts: SnapshotStateList<PendingAtt>,
    private val seed: ComposeSeed,
    private val dirty: MutableIntState,
    private val status: MutableState<String>,
    private val showCc: MutableState<Boolean>,
    private val subject: MutableState<String>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val body: MutableState<TextFieldValue>,
    private val showQuote: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets a caller use an instance like a composable function, for example
     * body(pad); pad is applied before fillMaxSize so every row is inset by it.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // The whole form scrolls as one column, so the multi-line body field, with its 220dp
        // minimum, grows inside this scroll rather than needing its own.
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // From
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label width is fixed at 56dp, so the address always starts at the same
                // offset.
                Text("From", Modifier.width(56.dp), color = colors.ink3, fontSize = 14.sp)
                // With no account in MailRepo the row shows an empty address instead of failing.
                Text(MailRepo.account?.address ?: "", color = colors.ink, fontSize = 14.sp)
            }
            // Divider under the sender row uses the theme border color, like the one below the
            // subject.
            HorizontalDivider(color = colors.border)
            // To / Cc / Bcc
            RecipientField("To", "to", to, pendingInput, onChange = { touched(dirty, status) }) {
                // The To field's trailing slot holds the toggle bound to showCc, which decides
                // whether the Cc and Bcc fields below are composed.
                RecipientTrailingToggle(showCc)
            }
            // Hiding the fields only stops composing them; cc and bcc live in the caller and keep
            // their entries.
            if (showCc.value) {
                // Each recipient field gets its own key string alongside the shared pendingInput
                // map, and Cc and Bcc report edits through the same touched call as To.
                RecipientField("Cc", "cc", cc, pendingInput, onChange = { touched(dirty, status) })
                RecipientField("Bcc", "bcc", bcc, pendingInput, onChange = { touched(dirty, status) })
            }
            // Subject
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Newlines are replaced before take, so the cap counts the final text: pasting
                // "Re:\nHello" stores "Re: Hello".
                BasicTextField(
                    value = subject.value,
                    onValueChange = {
                        // Subject is a single line: newlines become spaces, length capped at 998
                        subject.value = it.replace("\n", " ").take(998)
                        touched(dirty, status)
                    },
                    textStyle = TextStyle(color = colors.ink, fontSize = 16.sp),
                    cursorBrush = SolidColor(colors.green),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 14.dp),
                    singleLine = true,
                    decorationBox = { innerTextField -> SubjectDecoration(colors, subject, innerTextField) }
                )
            }
            HorizontalDivider(color = colors.border)
            // The chip row is composed only when at least one attachment is pending, so an empty
            // list adds no padding.
            if (atts.isNotEmpty()) {
                // FlowRow wraps the chips onto further lines, with 8dp gaps both across and down.
                FlowRow(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) { AttachmentChips(atts, colors, scope, ctx, dirty, status) }
            }
            // Body
            BasicTextField(
                value = body.value,
                onValueChange = { body.value = it; touched(dirty, status) },
                textStyle = TextStyle(color = colors.ink, fontSize = 16.sp, lineHeight = 23.sp),
                cursorBrush = SolidColor(colors.green),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                visualTransformation = remember(colors.ink3) { MarkupTransformation(colors.ink3) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 220.dp)
                    .padding(16.dp),
                singleLine = false,
                decorationBox = { innerTextField -> BodyDecoration(colors, body, innerTextField) }
            )

            // Quoted text disclosure
            if (seed.quoteText != null) {
                // The disclosure button exists only when the seed carries quote text, and each tap
                // flips showQuote.
                TextButton(onClick = { showQuote.value = !showQuote.value }, Modifier.padding(horizontal = 8.dp)) {
                    // The label is passed showQuote, so it can follow the current open or closed
                    // state.
                    QuoteButtonLabel(showQuote)
                }
                // The quoted text is shown read-only and is not part of the body state, so editing
                // the body never changes it.
                if (showQuote.value) {
                    // The non-null assertion rests on the enclosing quoteText null check, and trim
                    // drops leading and trailing whitespace before display.
                    Text(
                        seed.quoteText!!.trim(),
                        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = colors.ink3, fontSize = 13.sp,
                    )
                }
            }
            // The 48dp spacer leaves room below the last item when the column is scrolled to its
            // end.
            Spacer(Modifier.height(48.dp))
        }
    }
}
