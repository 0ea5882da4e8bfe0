package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

/** “Nothing to review” empty state. */
@Composable fun LazyItemScope.ReviewItemContent(colors: PaperColors, router: Router) {
    // Content is centered across the width and starts 32dp down, so the empty state sits near the
    // top rather than the middle.
    Column(Modifier.fillMaxWidth().padding(top = 32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(nl("Nothing to review", "हेर्न केही बाँकी छैन"), color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(nl("New bank and wallet alerts will show up here.", "नयाँ बैंक/वालेट सूचना यहाँ देखिन्छ।"), color = colors.ink3, fontSize = 13.sp)
        Spacer(Modifier.height(16.dp))
        // Gives the user a way forward from the empty inbox by opening the workspace.
        OutlinedButton(onClick = { router.openWorkspace() }) { OpenWorkspaceButtonContent(colors) }
    }
}
