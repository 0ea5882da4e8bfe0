package com.telriRen.gov.np.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Label, icon and callback for one menu entry; destructive defaults false.
 */
class MenuAction(
   val label: String,
   val icon: ImageVector,
   val destructive: Boolean = false,
   val run: () -> Unit,
)
