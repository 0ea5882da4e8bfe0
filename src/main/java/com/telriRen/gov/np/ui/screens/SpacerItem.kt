/*
 * Inserts a fixed 8 dp vertical gap as a lazy-list item with no width set, so it adds space
 * between neighbouring items without drawing anything.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object SpacerItem {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(8.dp))
    }
}
