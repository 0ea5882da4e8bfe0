package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A 44dp circle filled with a sweep gradient. The first color is repeated at the end so the sweep
 * closes without a visible seam.
 */
private val chatDetailsLambda1: @Composable () -> Unit =
   { Box(
   Modifier.size(44.dp).clip(CircleShape)
      .background(
         Brush.sweepGradient(
            listOf(Color(0xFFDC2626), Color(0xFFCA8A04), Color(0xFF16A34A),
                   Color(0xFF0891B2), Color(0xFF4F46E5), Color(0xFFDB2777),
                   Color(0xFFDC2626)),
         ),
      ),
   ) }
