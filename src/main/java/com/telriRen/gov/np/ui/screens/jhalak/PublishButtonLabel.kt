/*
 * Holds shared publishing state and, when invoked as a composable, swaps the Publish text for an
 * 18 dp spinner while publishing is true.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class PublishButtonLabel(private val publishing: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading the state here makes the label recompose as soon as the caller flips publishing.
        if (publishing.value) {
            CircularProgressIndicator(
                Modifier.size(18.dp),
                color = Color.Black,
                strokeWidth = 2.dp,
            )
        } else {
            Text("Publish", fontWeight = FontWeight.SemiBold)
        }
    }
}
