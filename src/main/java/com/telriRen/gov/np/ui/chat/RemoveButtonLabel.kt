/*
 * Draws the Remove label for a button row, with English and Nepali text via nl, in the danger
 * colour.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

@Composable
internal fun RowScope.RemoveButtonLabel(c: ChatColors) = Text(nl("Remove", "हटाउनुहोस्"), color = c.danger)
