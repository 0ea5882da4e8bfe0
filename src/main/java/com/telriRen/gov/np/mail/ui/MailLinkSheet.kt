/*
 * Turns a `mailto:` URI into a compose seed, and shows a confirmation bottom sheet before any link
 * is opened. The sheet classifies the URL with SafeLinks and compares the link text with the real
 * domain through MailHtml. For web links only, it starts an async LinkCheck lookup whose result
 * picks the verdict banner. Flags computed on each composition (risky, caution, notHttps) decide
 * the destination colour, which banners appear, and the Open button's colour and label. The
 * buttons either copy the URL and close, or close and hand the URL to LinkRouter.
 */
package com.telriRen.gov.np.mail.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Dangerous
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.browser.LinkCheck
import com.telriRen.gov.np.browser.LinkRouter
import com.telriRen.gov.np.browser.SafeLinks
import com.telriRen.gov.np.mail.MailAddr
import com.telriRen.gov.np.mail.MailDraft
import com.telriRen.gov.np.mail.MailHtml
import com.telriRen.gov.np.mail.MailParse
import com.telriRen.gov.np.ui.theme.paper

/** Seed a [ComposeSeed] from a `mailto:` URI. */
fun seedFromMailto(url: String): ComposeSeed {
    // Only the all-lowercase and all-uppercase scheme prefixes are stripped, so a mixed-case
    // prefix such as "Mailto:" stays in the address part.
    val rest = url.removePrefix("mailto:").removePrefix("MAILTO:")
    // With no '?', head is the whole rest and query is "" (the default passed to substringAfter).
    val head = rest.substringBefore('?')
    val query = rest.substringAfter('?', "")
    val params = query.split('&').mapNotNull {
        val key = it.substringBefore('=', "").lowercase()
        // The value is everything after the first '=', so later '=' characters stay in the value
        // before decoding.
        if (key.isEmpty()) null else key to Uri.decode(it.substringAfter('='))
    }.toMap()

    // A null or empty input becomes one empty piece. Each comma-separated piece is decoded on its
    // own after splitting, so an encoded comma (%2C) does not split an address. Pieces the parser
    // rejects (null) or whose email lacks '@' are dropped.
    fun addrs(s: String?): List<MailAddr> = (s ?: "").split(',').mapNotNull {
        MailParse.parseAddrString(Uri.decode(it))
    }.filter { it.email.contains('@') }

    // "to" joins the address part with any to= parameter. The CC/BCC fields are shown whenever
    // either key is present, even with an empty value.
    return ComposeSeed(
        draft = MailDraft(
            to = addrs(head) + addrs(params["to"]),
            cc = addrs(params["cc"]),
            bcc = addrs(params["bcc"]),
            subject = params["subject"] ?: "",
        ),
        body = (params["body"] ?: "") + signatureBody(false),
        showCc = params.containsKey("cc") || params.containsKey("bcc"),
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// Confirm-before-open safety sheet.
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Shown before a link is opened. Shows where the link really goes, flags
 * mismatched and look-alike domains, and for web links shows the result of a
 * [LinkCheck] lookup. "Open" is disabled for links of a blocked kind.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkSafetySheet(url: String, linkText: String?, onDismiss: () -> Unit) {
    // Theme palette that supplies every colour used below.
    val c = paper()
    val context = LocalContext.current

    // These values are recomputed on every recomposition; only the mismatch result is remembered,
    // keyed on both url and linkText.
    val kind = SafeLinks.kindOf(url)
    val host = SafeLinks.hostOf(url)
    val shownHost = SafeLinks.displayHost(host)
    val mismatch = remember(url, linkText) { MailHtml.mismatchedDomain(linkText, url) }

    // A host counts as deceptive if it is punycode or SafeLinks judges it a look-alike; both give
    // the same banner.
    val deceptive = SafeLinks.isPunycode(host) || SafeLinks.looksDeceptive(host)
    // The missing-encryption warning applies only to web links; other kinds never set it.
    val notHttps = kind == SafeLinks.Kind.Web && !SafeLinks.isHttps(url)

    // null until checked; only web links are looked up.
    var check by remember(url) { mutableStateOf<LinkCheck.Result?>(null) }
    // Keyed on url, so the lookup restarts, and check is reset to null by the remember above, when
    // the URL changes. Non-web kinds leave check null forever, which the verdict block handles by
    // testing kind first.
    LaunchedEffect(url) {
        if (kind == SafeLinks.Kind.Web) check = LinkCheck.check(url)
    }

    // verdict stays null while the lookup is pending and for any non-web link.
    val verdict = check?.verdict
    val blocked = verdict == LinkCheck.Verdict.Dangerous
    // caution is only possible when nothing is risky. Example: a Suspicious verdict with no
    // mismatch and a normal host gives risky=false and caution=true, so the button turns red but
    // still reads "Open".
    val risky = blocked || mismatch != null || deceptive
    val caution = !risky && (verdict == LinkCheck.Verdict.Suspicious || notHttps)

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surface) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp),
        ) {
            Text("Open link?", color = c.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))

            // Destination.
            Text("This link goes to", color = c.ink3, fontSize = 12.sp)
            Text(
                when (kind) {
                    // Web links show the display host and fall back to the full URL if the host is
                    // blank. Other kinds show the URL without its query string.
                    SafeLinks.Kind.Web -> shownHost.ifBlank { url }
                    else -> url.substringBefore('?')
                },
                color = if (risky) c.danger else c.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            // The full URL is shown raw but cut to its first 400 characters.
            Text(
                url.take(400),
                color = c.ink2,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(c.surface2)
                    .padding(10.dp),
            )
            Spacer(Modifier.height(12.dp))

            // Display-vs-destination domain mismatch.
            mismatch?.let {
                // Here `it` is the domain the link text claims to be, set against the real
                // destination host.
                Banner(
                    icon = Icons.Filled.GppBad,
                    text = "The link text doesn't match where it goes",
                    color = c.danger, bg = c.dangerTint,
                    subtext = "It shows \"$it\" but opens $shownHost. This is a common phishing trick.",
                )
                Spacer(Modifier.height(8.dp))
            }
            if (deceptive) {
                Banner(
                    icon = Icons.Filled.GppBad,
                    text = "Look-alike address",
                    color = c.danger, bg = c.dangerTint,
                    subtext = "The address uses characters that can imitate another site.",
                )
                Spacer(Modifier.height(8.dp))
            }

            // Link check verdict (web links only).
            when {
                // Branch order matters: blocked kinds and other non-web kinds are settled before
                // check is tested, so only web links can show the spinner. Any verdict other than
                // Dangerous, Suspicious or Safe falls through to "Couldn't check".
                kind == SafeLinks.Kind.Blocked ->
                    Banner(Icons.Filled.Block, "This kind of link can't be opened",
                        c.danger, c.dangerTint)

                kind != SafeLinks.Kind.Web -> Unit

                check == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp), color = c.green, strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("Checking link safety", color = c.ink2, fontSize = 13.sp)
                }

                verdict == LinkCheck.Verdict.Dangerous -> {
                    // check is non-null here because verdict was read from it. Reasons that
                    // explain maps to null are dropped, the rest are joined with spaces, and a
                    // blank result gives no subtext.
                    val reason = check!!.reasons.mapNotNull { LinkCheck.explain(it) }.joinToString(" ")
                    Banner(
                        icon = Icons.Filled.Dangerous,
                        text = "Known harmful site",
                        color = c.danger, bg = c.dangerTint,
                        subtext = reason.ifBlank { null },
                    )
                }

                verdict == LinkCheck.Verdict.Suspicious -> {
                    val reason = check!!.reasons.mapNotNull { LinkCheck.explain(it) }.joinToString(" ")
                    Banner(
                        icon = Icons.Filled.Warning,
                        text = "Be careful with this link",
                        color = c.warning, bg = c.warningTint,
                        subtext = reason.ifBlank { null },
                    )
                }

                verdict == LinkCheck.Verdict.Safe -> {
                    // The redirect target is shown only when the final host differs from the host
                    // the link names.
                    val final = check!!.finalHost?.takeIf { it != host }
                    Banner(
                        icon = Icons.Filled.VerifiedUser,
                        text = "No problems found",
                        color = c.green, bg = c.greenTint,
                        subtext = final?.let { "It redirects to ${SafeLinks.displayHost(it)}." },
                    )
                }

                else -> Banner(
                    icon = Icons.Filled.Info,
                    text = "Couldn't check this link",
                    color = c.ink2, bg = c.surface2,
                    subtext = "Only open it if you trust the sender.",
                )
            }

            // Shown in addition to whichever banner was chosen above, so a Safe verdict can still
            // carry this note.
            if (notHttps) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "This link is not encrypted (http).",
                    color = c.warning, fontSize = 12.sp,
                )
            }

            Spacer(Modifier.height(18.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Order is copy, then toast, then dismiss; copy fails silently if no clipboard
                // service is available.
                OutlinedButton(
                    onClick = { copy(context, url); MailNav.toast("Link copied"); onDismiss() },
                    modifier = Modifier.weight(1f),
                ) { Text("Copy link") }
                // The sheet is dismissed before LinkRouter opens the URL. Whether the button is
                // enabled depends only on kind, not on the LinkCheck verdict.
                Button(
                    onClick = { onDismiss(); LinkRouter.open(context, url) },
                    modifier = Modifier.weight(1f),
                    enabled = kind != SafeLinks.Kind.Blocked,
                    colors = if (risky || caution)
                        ButtonDefaults.buttonColors(
                            containerColor = c.danger, contentColor = Color.White)
                    else ButtonDefaults.buttonColors(),
                ) {
                    Icon(Icons.Filled.OpenInNew, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    // "Open anyway" appears only for risky links; caution alone keeps the plain
                    // label.
                    Text(if (risky) "Open anyway" else "Open")
                }
            }
        }
    }
}

private fun copy(ctx: Context, s: String) {
    // The system service is cast safely, and the function returns without effect if the cast
    // fails.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    // Replaces the primary clip with plain text labelled "link".
    cm.setPrimaryClip(ClipData.newPlainText("link", s))
}
