/*
 * Holds one shared composable lambda that draws a welcome header as a column. The column holds an
 * eyebrow line, a large NepGo title and a muted question, with fixed spacers between them.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsRoleGateKt {
    /**
     * Because its receiver is AnimatedVisibilityScope, it can be passed as the content of an
     * AnimatedVisibility.
     */
    internal val lambda_1: @Composable AnimatedVisibilityScope.() -> Unit = {
        Column(
            modifier = Modifier
        ) {
            Spacer(modifier = Modifier.height(8.dp))
            Eyebrow("Welcome to", Ng.green)
            // Marking the title with heading semantics lets accessibility services find it as a
            // heading.
            SerifTitle("NepGo", 44.sp, modifier = Modifier.semantics { heading() })
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = "How would you like to use NepGo today?", color = Ng.muted, fontSize = 16.sp, lineHeight = 22.sp)
            // The 24dp trailing spacer keeps this header apart from whatever the caller places
            // below it.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
