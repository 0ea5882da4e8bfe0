package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.runtime.Composable

/**
 * Fills a single lazy-list item. The icon, title and hint text are all fixed.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-14`(it: LazyItemScope) {
    EmptyState(Icons.Filled.Outbox, "Outbox is empty",
        "Messages waiting to be sent show up here.")
}
