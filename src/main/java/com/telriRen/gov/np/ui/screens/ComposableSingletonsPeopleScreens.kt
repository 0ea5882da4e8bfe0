/*
 * Holds fixed composable lambdas for the people screens: icons, labels, dialog texts and list
 * notes. Each one is a val on an object, so every use shares one instance instead of a fresh
 * lambda.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.core.nl

/** Zero-capture composable lambdas used by the people screens. */
internal object ComposableSingletonsPeopleScreens {

    val lambda_1: @Composable () -> Unit = { Icon(Icons.Filled.PersonAdd, l10n("Find people"), tint = PeoplePalette.ink) }
    val lambda_2: @Composable () -> Unit = { Icon(Icons.Filled.Dialpad, l10n("Add by DigiNumber"), tint = PeoplePalette.ink) }
    /**
     * Passing null as the content description leaves this icon unannounced by accessibility
     * services.
     */
    val lambda_3: @Composable () -> Unit = { Icon(Icons.Filled.Block, null) }
    /**
     * nl takes an English string first and a Nepali string second, while the other labels here go
     * through l10n with English only.
     */
    val lambda_4: @Composable () -> Unit = { Text(nl("Unblock", "अनब्लक गर्नुहोस्")) }
    val lambda_5: @Composable () -> Unit = { Icon(Icons.Filled.MoreVert, nl("More", "थप"), tint = PeoplePalette.ink) }
    val lambda_6: @Composable () -> Unit = { Text(l10n("They won't be told. If you don't follow them either, you won't be able to message or call each other."), color = PeoplePalette.muted) }
    /**
     * The RowScope receiver fits Row-scoped slots such as dialog buttons. Remove gets the danger
     * color and semibold weight to set it apart from Cancel.
     */
    val lambda_7: @Composable RowScope.() -> Unit = { Text(l10n("Cancel"), color = PeoplePalette.ink) }
    val lambda_8: @Composable RowScope.() -> Unit = { Text(l10n("Remove"), color = PeoplePalette.danger, fontWeight = FontWeight.SemiBold) }
    /**
     * The LazyItemScope receiver matches the content of a lazy list item block.
     */
    val lambda_9: @Composable LazyItemScope.() -> Unit = { CenterNote("Loading contacts") }
    val lambda_10: @Composable LazyItemScope.() -> Unit = { CenterNote("No follow requests.") }
}
