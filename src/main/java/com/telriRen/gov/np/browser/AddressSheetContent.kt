/*
 * Builds the address sheet body as one vertical column: the host as returned by
 * SafeLinks.displayHost, a connection line, an optional warning notice, the raw URL, a fixed
 * privacy note and two action buttons. Each button first calls its BrowserActivity method and then
 * onDismiss, so the activity's action runs before the caller closes the sheet.
 */
package com.telriRen.gov.np.browser

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

/** The address sheet body for [host].  Shows the full host, the
 *  connection line, the deceptive-address notice, the raw URL, and the
 *  copy / open-in-browser buttons, each of which dismisses the sheet. */
@Composable
internal fun AddressSheetContent(
    host: String,
    colors: PaperColors,
    url: String,
    activity: BrowserActivity,
    onDismiss: () -> Unit,
) {
    // This Column sets the sheet's own padding and 10dp spacing.
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = SafeLinks.displayHost(host),
            color = colors.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // isHttps is checked once and reused, so the message text and its colour (green or danger)
        // always agree; when it is false, the line also warns against entering passwords.
        val https = SafeLinks.isHttps(url)
        Text(
            text = if (https) {
                "Connection is encrypted."
            } else {
                "Connection is not encrypted. Don't enter passwords or personal details."
            },
            color = if (https) colors.green else colors.danger,
            fontSize = 13.sp,
        )
        // The notice appears when either check is true, and its text embeds host as passed in, not
        // the displayHost form shown in the heading above.
        if (SafeLinks.isPunycode(host) || SafeLinks.looksDeceptive(host)) {
            activity.Notice(
                colors, colors.warning, colors.warningTint,
                "This address uses international characters that can imitate another site. " +
                    "The real address is $host",
            )
        }

        // The full url is shown unchanged, in a small monospace font, under the host heading.
        Text(
            text = url,
            color = colors.ink2,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )

        Text(
            text = "This browser keeps nothing after you close it and never shares " +
                "your DigiNepal sign-in with websites.",
            color = colors.ink3,
            fontSize = 12.sp,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both calls run in this order within one click, and onDismiss is called whatever the
            // activity call does.
            OutlinedButton(onClick = {
                activity.copyLink(); onDismiss()
            }) {
                Text("Copy link", color = colors.ink)
            }
            OutlinedButton(onClick = {
                activity.openInBrowser(); onDismiss()
            }) {
                Text("Open in browser", color = colors.ink)
            }
        }
    }
}
