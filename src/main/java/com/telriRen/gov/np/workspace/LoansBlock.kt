/*
 * Renders two Compose surfaces for lending and borrowing: a workspace block that lists loans for
 * the chosen tab, and a compact tappable entry card with headline totals. LoansBlock loads loans
 * through rememberQuery under the store key "loans|<tab>" and shows an error, skeleton rows, an
 * empty note or up to five LoanCards. Taps go to the full Loans screen through LinkRouter.
 * Creating a loan or finishing a loan action invalidates every "loans|" and "summary|" entry, so
 * all such cached queries refetch. LoansEntryCard fetches its totals once and does not use the
 * store cache.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.browser.LinkRouter
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper

/** Loans block — a count line, the top five loans, and a link to see all. */
@Composable
fun LoansBlock(config: AddonConfig, onConfig: ((AddonConfig) -> Unit)?) {
    val ctx = LocalWs.current
    val p = paper()
    // Use the saved tab if it is a known loan tab; anything else falls back to lent.
    var tab by remember(config.tab) {
        // Keyed on config.tab, so a new saved tab from outside replaces any tab picked locally.
        mutableStateOf(config.tab?.takeIf { it in loanTabs() } ?: "lent")
    }
    // Each tab gets its own cache entry, and the "loans|" prefix lets refresh clear every tab at
    // once.
    val key = "loans|$tab"
    // Changing tab changes the key, so the query for the new tab runs with the current tab value.
    val (state, reload) = rememberQuery(ctx.store, key) { LoansApi.list(tab) }
    var creating by remember { mutableStateOf(false) }
    // One action state is shared by the LoanCard action callbacks and LoanActionHost below, which
    // reacts to what they trigger.
    val actions = remember { LoanActionState() }
    val data = state.data

    AddonCard {
        // Null while loading, so the header falls back to the generic subtitle and the tabs get no
        // counts.
        val tot = data?.totals
        AddonHeader(
            Icons.Outlined.Handshake, "loans", LoanText.title(),
            sub = tot?.let {
                nl("${lmoney(it.receivablePaisa, true)} to receive · ${lmoney(it.payablePaisa, true)} to pay",
                    "${lmoney(it.receivablePaisa, true)} पाउनुपर्ने · ${lmoney(it.payablePaisa, true)} तिर्नुपर्ने",
                    "${lmoney(it.receivablePaisa, true)} मिलना · ${lmoney(it.payablePaisa, true)} देना")
            } ?: nl("Money you lent or borrowed", "दिएको वा लिएको पैसा", "दिया या लिया पैसा"),
            trailing = {
                if (ctx.canEdit) {
                    PrimaryButton(nl("New", "नयाँ", "नया"), { creating = true })
                }
            },
        )

        // Lent | Borrowed tabs.
        LoanTabs(tab, tot?.counts) {
            // The tab changes at once; the choice is saved only when the host passes an onConfig
            // callback.
            tab = it
            onConfig?.invoke(config.copy(tab = it))
        }

        // The error shows only when nothing has loaded; if a reload fails after an earlier
        // success, the old list stays on screen.
        if (state.error != null && data == null) {
            BlockError(wsErrorText(state.error, nl("Could not load your loans.",
                "सापटीहरू लोड गर्न सकिएन।", "उधार लोड नहीं हो सके।")), reload)
        } else if (data == null) {
            SkeletonRows(2)
        } else if (data.loans.isEmpty()) {
            EmptyNote(nl(
                "Nothing here. Tell DigiBot: lent 5000 to @ram, return by Dashain.",
                "यहाँ केही छैन। DigiBot लाई भन्नुहोस्: रामलाई ५ हजार सापटी दिएँ।",
                "यहाँ कुछ नहीं। DigiBot से कहें: lent 5000 to @ram, return by Dashain."))
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the first five loans are listed; with 8 loans, five cards appear and the
                // button below reads "See all 8".
                data.loans.take(5).forEach { loan ->
                    key(loan.id) {
                        // Opening a card passes its id and whether it still needs acknowledging;
                        // onAct is null for viewers who cannot edit, so no actions are offered.
                        LoanCard(
                            loan,
                            onOpen = { openAll(loan.id, loan.needs("acknowledge")) },
                            onAct = if (ctx.canEdit) { a: LoanAct -> actions.trigger(a, loan) } else null,
                        )
                    }
                }
            }
        }

        Row(
            Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            // With no id, the router opens the whole list rather than one loan.
            TextButton({ openAll() }) {
                Text(
                    if (data != null && data.loans.size > 5) nl("See all ${lnum(data.loans.size)}",
                        "सबै ${lnum(data.loans.size)} हेर्नुहोस्", "सभी ${lnum(data.loans.size)} देखें")
                    else nl("Open Lending & borrowing", "सापटी लेनदेन खोल्नुहोस्", "उधार लेन-देन खोलें"),
                    color = p.green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(4.dp))
                Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(16.dp), p.green)
            }
        }
    }

    // The sheet sits outside AddonCard, so it is not laid out inside the card.
    if (creating) {
        // Seed the sheet with the tab you're on.
        NewLoanSheet(tab.takeIf { it == "lent" || it == "borrowed" } ?: "lent",
            { creating = false }, {
                creating = false
                // Switches to the tab that matches the new loan. Saving a lent loan while on
                // "borrowed" moves to "lent" and saves that choice, so the new loan is visible.
                val dest = if (it.lent) "lent" else "borrowed"
                if (dest != tab) { tab = dest; onConfig?.invoke(config.copy(tab = dest)) }
                // Invalidates after the tab switch, so the refetch also covers the destination
                // tab's key.
                refresh(ctx)
            })
    }
    // Both callbacks refresh, so loans and summaries reload after any action this host handles.
    LoanActionHost(actions, { refresh(ctx) }) { refresh(ctx) }
}

// Opens Loans & borrowing through the router, optionally at one loan.
private fun openAll(id: String? = null, needsAck: Boolean = false) {
    // If no router is set, the safe call skips navigation and the tap does nothing.
    LinkRouter.router?.openLoans(id, needsAck)
}

private fun refresh(ctx: WsCtx) {
    // Matches every loan tab plus summary queries, which also show loan figures.
    ctx.store.invalidate { k -> k.startsWith("loans|") || k.startsWith("summary|") }
}

// ── Loans-and-borrowing entry card ──────────────
/** A tappable Loans card with live headline numbers. */
@Composable
fun LoansEntryCard(onOpen: () -> Unit) {
    val p = paper()
    var totals by remember { mutableStateOf<LoanTotals?>(null) }
    // Runs once when the card enters composition; store invalidation does not reach it, so its
    // numbers stay as they were until the card is recomposed anew.
    LaunchedEffect(Unit) {
        // Any failure is swallowed to null, which shows the descriptive hint instead of amounts.
        totals = runCatching { LoansApi.list("lent").totals }.getOrNull()
    }
    val tot = totals
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(p.surface)
            .border(0.5.dp, p.border, RoundedCornerShape(14.dp))
            .clickable(onClick = onOpen).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToneIcon(Icons.Outlined.Handshake, "loans", 36.dp, 20.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(LoanText.title(), color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // No totals and empty totals fall back to the same hint line.
            Text(
                if (tot == null || tot.isEmpty)
                    nl("Track money you lend or borrow, with reminders",
                        "दिएको र लिएको पैसाको हिसाब, सम्झनासहित",
                        "दिए और लिए पैसे का हिसाब, रिमाइंडर के साथ")
                else nl("${lmoney(tot.receivablePaisa, true)} to receive · ${lmoney(tot.payablePaisa, true)} to pay",
                    "${lmoney(tot.receivablePaisa, true)} पाउनुपर्ने · ${lmoney(tot.payablePaisa, true)} तिर्नुपर्ने",
                    "${lmoney(tot.receivablePaisa, true)} मिलना · ${lmoney(tot.payablePaisa, true)} देना"),
                color = p.ink3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The pending chip appears only when at least one loan awaits acknowledgement.
        if (tot != null && tot.pendingAck > 0) {
            LoanChip(nl("${lnum(tot.pendingAck)} pending", "${lnum(tot.pendingAck)} बाँकी",
                "${lnum(tot.pendingAck)} लंबित"), ChipColors(p.warningTint, p.warning))
        }
        Spacer(Modifier.width(4.dp))
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(18.dp), p.ink3)
    }
}
