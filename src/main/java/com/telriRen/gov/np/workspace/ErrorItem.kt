/*
 * Shows the current error message as a line in the lazy list, in the theme's danger colour.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun LazyItemScope.ErrorItem(colors: PaperColors, err: MutableState<String?>) {
    run {
        // The !! throws if err is null, so this item may only be emitted while err holds a
        // message.
        val s = err.value!!
        val color = colors.danger
        val sp = 13.sp
        Text(text = s, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = color, fontSize = sp)
    }
}
