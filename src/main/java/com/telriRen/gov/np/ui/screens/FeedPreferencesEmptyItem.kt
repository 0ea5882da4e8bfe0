/*
 * Fills the hidden-topics section with a bilingual placeholder when nothing is hidden, pointing
 * the user to where hiding a topic starts.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

/** Shown when no topics are hidden. */
@Composable
internal fun NoHiddenTopicsMenuItem(c: ChatColors) {
    Empty(c, nl("None. Use \"Why am I seeing this?\" on a post to hide a topic.",
        "छैन। विषय लुकाउन पोस्टमा \"मैले यो किन देख्दैछु?\" प्रयोग गर्नुहोस्।"))
}
