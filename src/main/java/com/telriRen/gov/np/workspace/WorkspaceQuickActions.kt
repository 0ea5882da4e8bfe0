/*
 * Renders a horizontally scrolling strip of shortcut chips and sends each tap to the Router. The
 * budget and expense chips go through the private open helper, which runs
 * WorkspaceLauncher.openTemplate in the composable's coroutine scope. The lending, DigiBot and
 * workspace chips call Router methods directly. One remembered state holds the key of the template
 * being opened. That state blocks further template taps until the launch ends and shows a spinner
 * on the matching chip.
 */
package com.telriRen.gov.np.workspace

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A horizontally scrolling row of shortcuts: the budget and expense templates,
 * lending, DigiBot and the workspace itself.
 */
@Composable
fun WorkspaceQuickActions(router: Router) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the key passed to open ("budget" or "expenses") while a launch runs, and null when
    // idle; remember keeps it across recompositions.
    val opening = remember { mutableStateOf<String?>(null) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        QuickItem(Icons.Outlined.AccountBalanceWallet, "budget",
            nl("Monthly budget", "मासिक बजेट"), opening.value == "budget")
        { open(scope, opening, router, context, "budget") }
        // The busy check compares against the key passed to open, not the tone key: this chip uses
        // tone "expense" but opens "expenses", so its spinner shows when opening.value is
        // "expenses".
        QuickItem(Icons.AutoMirrored.Outlined.ReceiptLong, "expense",
            nl("Add expense", "खर्च थप्नुहोस्"), opening.value == "expenses")
        { open(scope, opening, router, context, "expenses") }

        // Opens the Lending home directly rather than through the template route
        QuickItem(WsIcons.forAddon("loans"), "loans", nl("Lending", "सापटी", "उधार"), false)
        { router.openLoans() }

        QuickItem(WsIcons.bot, "bot", "DigiBot", false) { router.openDigiBot() }

        QuickItem(Icons.Outlined.Description, "summary", nl("Workspace", "कार्यक्षेत्र"), false)
        { router.openWorkspace() }
    }
}

private fun open(
    scope: CoroutineScope,
    opening: MutableState<String?>,
    router: Router,
    context: Context,
    key: String,
) {
    // A tap on either template chip while a launch is pending is ignored, so at most one
    // openTemplate call runs from this strip at a time.
    if (opening.value != null) return
    // The key is set before launching, so the guard already holds for a tap that arrives before
    // the coroutine starts, and the next recomposition shows the spinner.
    opening.value = key
    scope.launch {
        try {
            WorkspaceLauncher.openTemplate(router, key)
        } catch (e: Exception) {
            // A failure is not rethrown; wsErrorText builds the short toast from the exception,
            // with the bilingual message passed as its fallback text.
            Toast.makeText(
                context,
                wsErrorText(e, nl("Could not open the workspace.", "कार्यक्षेत्र खोल्न सकिएन।")),
                Toast.LENGTH_SHORT,
            ).show()
        } finally {
            // The key is cleared on success, failure or cancellation alike; without this, both
            // template chips would stay locked and the spinner would keep turning.
            opening.value = null
        }
    }
}

@Composable
private fun QuickItem(
    icon: ImageVector,
    toneKey: String,
    label: String,
    busy: Boolean,
    onClick: () -> Unit,
) {
    val paper = paper()
    // The chip's tone supplies the soft fill of the icon square and the ink used for the icon or
    // spinner; the label uses the palette's own ink.
    val t = tone(toneKey, paper)
    // The chip is clipped before clickable, so the touch ripple follows the rounded 12dp outline.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(paper.surface)
            .border(0.5.dp, paper.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(t.soft),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the icon inside the same 28dp square, so a busy chip keeps its
            // size and the row does not shift.
            if (busy) {
                CircularProgressIndicator(Modifier.size(14.dp), color = t.ink, strokeWidth = 2.dp)
            } else {
                Icon(icon, null, Modifier.size(16.dp), tint = t.ink)
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(label, color = paper.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
