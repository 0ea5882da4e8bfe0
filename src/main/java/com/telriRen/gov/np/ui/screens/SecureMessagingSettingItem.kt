/*
 * Wraps the secure messaging rows as a lazy list item, passing the router through unchanged.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.Router

@Composable
internal fun LazyItemScope.SecureMessagingSettingItem(router: Router) {
    SecureMessagingRows(router)
}
