package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.Router

/**
 * Wraps SupportLegalAndDeletionRows as a lazy list item, passing the router through unchanged.
 */
@Composable
fun LazyItemScope.SupportLegalItem(router: Router) {
    SupportLegalAndDeletionRows(router)
}
