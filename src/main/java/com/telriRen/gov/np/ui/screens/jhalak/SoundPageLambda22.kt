/*
 * Lays out an 18 dp music-note icon, a 6 dp gap and semibold text, taking an unused RowScope.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Content of the "Use this sound" button. */
internal object SoundPageLambda22 {
    val useSoundButtonContent =
        @Composable { _: RowScope ->
            Icon(Icons.Filled.MusicNote, null, Modifier.size(18.dp))
            // Without this gap the text would sit right against the icon.
            Spacer(Modifier.width(6.dp))
            // The icon's null description leaves this text as the only spoken label.
            Text("Use this sound", fontWeight = FontWeight.SemiBold)
        }
}
