/*
 * File-private, Row-scoped "Cancel" label whose text is whatever nl returns for the English and
 * Devanagari wordings.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl

@Composable
private fun RowScope.FeedPreferencesCancel() {
    Text(nl("Cancel", "रद्द"))
}
