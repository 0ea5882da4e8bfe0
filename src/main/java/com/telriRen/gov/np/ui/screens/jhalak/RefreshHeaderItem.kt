/*
 * Draws the header row of the video list: a "Videos" title weighted to take the remaining width,
 * followed by a refresh icon button. Pressing the button only increments the shared refreshKey.
 * Code that reads or is keyed on that counter sees the new value and can restart its work, so the
 * header itself performs no loading.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RefreshHeaderItem(refreshKey: MutableIntState) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            SectionTitle("Videos", Modifier.weight(1f))
            IconButton(onClick = { refreshKey.intValue++ }) {
                Icon(
                    Icons.Default.Refresh, contentDescription = "Refresh videos",
                    tint = Jx.ink2, modifier = Modifier.size(18.dp)
                )
            }
        }
    }
