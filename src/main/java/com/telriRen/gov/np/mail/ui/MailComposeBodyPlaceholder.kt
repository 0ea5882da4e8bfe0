/*
 * Draws the body field's decoration: a 16sp "Compose email" hint in paper.ink3 while bodyState
 * holds no text, with the field's own text layer always drawn after it.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

/** Body-field placeholder, rendered via the field's `decorationBox`. */
internal class MailComposeBodyPlaceholder(
    private val paper: PaperColors,
    private val bodyState: MutableState<TextFieldValue>,
) : @Composable ((@Composable (() -> Unit)) -> Unit) {
    @Composable
    override fun invoke(inner: @Composable (() -> Unit)) {
                    // Reading bodyState.value here makes the hint appear or vanish as text is
                    // typed or cleared.
                    if (bodyState.value.text.isEmpty()) {
                        Text(
                            text = "Compose email",
                            color = paper.ink3,
                            fontSize = 16.sp,
                        )
                    }
                    // inner() must still run while the hint shows, or the field would have no
                    // editable text or cursor.
                    inner()
    }
}
