package com.telriRen.gov.np.ui.screens.hub

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.BarButton
import com.telriRen.gov.np.ui.components.DigiNPLEmblem
import com.telriRen.gov.np.ui.components.GlobalItems
import com.telriRen.gov.np.ui.theme.Tokens

/**
 * The hub's floating top bar: see-through with white items while it lies over the hero photo,
 * the screen colour once the photo has scrolled away; a search button appears once the hero's
 * own search pill has mostly left the screen ([scrolledPastHero]) and calls [onSearch].
 */
@Composable
internal fun HubTopBar(router: Router, overHeroPhoto: Boolean, scrolledPastHero: Boolean, onSearch: () -> Unit) {
    val bg by animateColorAsState(if (overHeroPhoto) Color.Transparent else Tokens.bgScreen, label = "hubbar")
    val fg = if (overHeroPhoto) Color.White else Tokens.text
    Column(Modifier.fillMaxWidth().background(bg)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(start = 16.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DigiNPLEmblem(28.dp)
            Spacer(Modifier.weight(1f))
            AnimatedVisibility(scrolledPastHero, enter = fadeIn(), exit = fadeOut()) {
                BarButton(Icons.Filled.Search, nl("Search", "खोज्नुहोस्", "खोजें"), fg, onSearch)
            }
            GlobalItems(router, fg, transparent = overHeroPhoto)
        }
        // Over the photo the bar has no divider, as GlobalTopBar's transparent variant.
        if (!overHeroPhoto) HorizontalDivider(thickness = 0.5.dp, color = Tokens.border)
    }
}
