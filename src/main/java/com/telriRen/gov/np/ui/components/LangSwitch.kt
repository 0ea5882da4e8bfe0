/*
 * Shows a rounded pill of three tappable language labels and highlights the one whose code equals
 * AppLanguage.lang. On first composition it asks AppLanguage to load with the current context, and
 * a tap calls AppLanguage.set only when the tapped code differs from AppLanguage.pref. The
 * selected flag swaps in a palette for a highlighted background.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.AppLanguage
import com.telriRen.gov.np.ui.theme.Tokens

// Compact pill: all three languages visible, current one highlighted.
// Order fixed → EN|ने|हि. Driven by AppLanguage singleton.
@Composable
fun LangSwitch(modifier: Modifier = Modifier, selected: Boolean = false) {
    val ctx = LocalContext.current
    // Keyed on Unit, so load runs once when the switch enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { AppLanguage.load(ctx) }
    val lang = AppLanguage.lang
    Row(
        modifier = modifier
            .height(28.dp)
            .clip(RoundedCornerShape(999.dp))
            .border(0.75.dp, if (selected) Color(0x80FFFFFF) else Tokens.borderStrong, RoundedCornerShape(999.dp))
            .semantics { contentDescription = "Language" },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each pair holds a code, which is compared with lang and passed to set, and the label
        // that is shown.
        listOf("en" to "EN", "ne" to "ने", "hi" to "हि").forEach { (p, l) ->
            val active = lang == p
            // The minimum width of 26dp keeps short labels tappable, and the clip rounds the
            // active fill to match the pill.
            Box(
                modifier = Modifier
                    .widthIn(min = 26.dp)
                    .height(28.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (active) if (selected) Color.White else Tokens.primary else Color.Transparent)
                    .clickable { if (AppLanguage.pref != p) AppLanguage.set(ctx, p) }
                    .padding(horizontal = 5.dp),
                contentAlignment = Alignment.Center
            ) {
                // With selected true, the active label is Tokens.text on white and the others are
                // white. With selected false, the active label is white on Tokens.primary and the
                // others use Tokens.text2.
                Text(
                    l,
                    color = if (active) (if (selected) Tokens.text else Color.White) else if (selected) Color.White else Tokens.text2,
                    fontSize = 12.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium
                )
            }
        }
    }
}
