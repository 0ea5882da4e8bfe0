/*
 * Header content for an addon block that switches its view between "list" and "board" with two
 * segmented icons. A tap sets the shared view state and also passes an updated config to onConfig,
 * so the change shows at once and is kept with the block.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.ViewKanban
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun AddonHeaderContent(
    config: AddonConfig,
    onConfig: (AddonConfig) -> Unit,
    colors: PaperColors,
    view: MutableState<String>,
) {
    // List/board view toggle.
    Row(
        Modifier.clip(RoundedCornerShape(10.dp)).background(colors.surface2)
            .padding(2.dp),
    ) {
        // Each icon is selected only when view.value equals its exact string, so any other value
        // leaves both icons unselected.
        SegIcon(view.value == "list", Icons.AutoMirrored.Outlined.ViewList,
            nl("List", "सूची"), onClick = { setView(onConfig, config, view, "list") })
        SegIcon(view.value == "board", Icons.Outlined.ViewKanban, nl("Board", "बोर्ड"),
            onClick = { setView(onConfig, config, view, "board") })
    }
}

/** Shows [v] at once and saves it in the block's config. */
private fun setView(onConfig: (AddonConfig) -> Unit, config: AddonConfig, view: MutableState<String>, v: String) {
    view.value = v
    // copy changes only the view field and keeps every other config setting, such as limit or
    // month, as it was.
    onConfig(config.copy(view = v))
}
