/*
 * Draws the vertical three-dot MoreVert icon in the muted chat colour, with a localized "More"
 * description for accessibility services.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.chat.ChatColors

@Composable
internal fun ChatMoreIcon(colors: ChatColors) {
		Icon(
			Icons.Filled.MoreVert,
			contentDescription = l10n("More"),
			tint = colors.muted,
		)
	}
