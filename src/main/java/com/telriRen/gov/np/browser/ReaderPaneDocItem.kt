package com.telriRen.gov.np.browser

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * Reading scale.floatValue during composition means a change to the scale recomposes this header.
 */
// Header of the reader list: site, title and optional byline, all sized by the reader scale
@Composable
internal fun ReaderPaneDocItem(
    doc: Reader.Doc,
    colors: PaperColors,
    scale: MutableFloatState,
) {
    // All font sizes and the title line height scale together. At scale 1.5 the title is 36sp
    // on 45sp lines.
    Text(
        doc.site,
        color = colors.green,
        fontSize = (12 * scale.floatValue).sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        doc.title,
        color = colors.ink,
        fontSize = (24 * scale.floatValue).sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        lineHeight = (30 * scale.floatValue).sp,
    )
    // A blank byline is skipped completely, along with its 4dp top padding.
    if (doc.byline.isNotBlank()) {
        Text(
            doc.byline,
            color = colors.ink3,
            fontSize = (13 * scale.floatValue).sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    Spacer(Modifier.height(16.dp))
}
