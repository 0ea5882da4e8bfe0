/*
 * Shows the block menu entry's label, built from the comment author's handle text.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.jhalak.JhalakApi

@Composable
internal fun BlockAuthorTextContent(
    comment: JhalakApi.Comment,
) {
    Text(text = "Block ${comment.author.handleText}")
}
