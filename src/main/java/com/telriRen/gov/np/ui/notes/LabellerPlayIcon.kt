/*
 * Draws a small green icon for part i, showing an equalizer glyph while playingIdx holds i and a
 * play arrow otherwise.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.ui.theme.PaperColors

internal class LabellerPlayIcon(
    private val i: Int, private val c: PaperColors, private val playingIdx: MutableState<Int?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading playingIdx.value here makes the icon recompose whenever the playing index
        // changes, and a null index shows the play arrow.
        val v = if (playingIdx.value == i) Icons.Filled.GraphicEq else Icons.Filled.PlayArrow
        Icon(v, "Play this part", tint = c.green, modifier = Modifier.size(18.dp))
    }
}
