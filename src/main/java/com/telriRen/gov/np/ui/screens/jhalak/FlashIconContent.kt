/*
 * Draws an icon in a circle scaled by an animated float state, in either a large transparent style
 * or a small dimmed one.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp

internal class FlashIconContent(
   private val big: Boolean,
   private val s: State<Float>,
   private val icon: ImageVector,
   private val tint: Color,
) {
   @Composable
   operator fun invoke(scope: AnimatedVisibilityScope) {
       // If big is set, this is a 110dp transparent circle with a 96dp icon. Otherwise it is a
       // 72dp circle at 45% black with a 34dp icon. Reading s.value here recomposes the box on
       // every change, and the scope argument goes unused.
       Box(
          Modifier.size(if (big) 110.dp else 72.dp).scale(s.value).clip(CircleShape)
             .background(if (big) Color.Transparent else Color.Black.copy(alpha = .45f)),
          contentAlignment = Alignment.Center,
       ) { Icon(imageVector = icon, contentDescription = null, tint = tint, modifier = Modifier.size(if (big) 96.dp else 34.dp)) }
   }
}
