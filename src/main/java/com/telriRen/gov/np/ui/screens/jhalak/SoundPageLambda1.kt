/*
 * Supplies the sound page's More overflow icon, tinted Jx.onDark, as a composable slot value built
 * once.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val soundPageMoreIcon: @Composable () -> Unit = { Icon(Icons.Filled.MoreVert, "More", tint = Jx.onDark) }
