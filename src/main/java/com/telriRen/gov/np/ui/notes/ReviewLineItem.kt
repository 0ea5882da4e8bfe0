/*
 * Draws one transcript line of the Review list as a row: the line's atMs time, formatted by
 * NotesFormat.clock, in a green monospaced column, then its text in ink. The instance holds the
 * lines and palette, and invoke draws the line at a given index.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * One transcript row in the Review list: a monospaced timestamp gutter followed
 * by the line text.
 */
internal class ReviewLineItem(
    private val items: List<RecorderState.Line>,
    private val colors: PaperColors,
) {
    /**
     * index must lie within items, or the list lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // Top alignment keeps the timestamp level with the first line when the text wraps.
        Row(verticalAlignment = Alignment.Top) {
            // The fixed 52.dp width lines up the text column across all rows, and the 2.dp top
            // padding brings the 12sp time closer to the 14sp text's baseline.
            Text(
                text = NotesFormat.clock(line.atMs),
                color = colors.green,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .width(52.dp)
                    .padding(top = 2.dp),
            )
            Text(text = line.text, color = colors.ink, fontSize = 14.sp)
        }
    }
}
