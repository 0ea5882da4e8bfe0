/*
 * Draws a top action's icon at 18.dp in the text2 token tint; contentDescription is null, so
 * accessibility services skip the image.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.ui.theme.Tokens

@Composable
internal fun TopActionIcon(action: TopAction) {
    Icon(
        imageVector = action.icon,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Tokens.text2,
    )
}
