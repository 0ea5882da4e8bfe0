/*
 * Renders the message held as newest inside a full-width elevated card, as lazy list item content.
 * The contents of the card come from MailReaderCardBody. The constructor captures everything that
 * body needs: me, the message total, the link handler, the thread-detail and image-loading states,
 * and a coroutine scope. This lets an instance be built once and invoked later as an item's
 * content, and the body receives the same mutable state objects that other callbacks may write.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.mail.MailThreadDetail
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope

class MailReaderCardItem(
    private val colors: PaperColors,
    private val newest: MailMessage,
    private val me: String,
    private val total: Int,
    private val onLink: (String, String) -> Unit,
    private val detail: MutableState<MailThreadDetail?>,
    private val loadImages: MutableState<Boolean>,
    private val scope: CoroutineScope

) {
    @Composable
    operator fun invoke(
        p1: LazyItemScope
    ) {
        // fillMaxWidth stretches the card across the item, and the 12dp horizontal padding then
        // insets it from both edges. The container uses the theme's surface color, 16dp rounded
        // corners and a 3dp resting elevation.
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.elevatedCardColors(
                containerColor = colors.surface,
            ),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 3.dp),
        ) { MailReaderCardBody(newest, me, total, onLink, detail, loadImages, scope) }
    }
}
