/*
 * Holds a single shared composable lambda that draws the Material 3 bottom-sheet drag handle in
 * the Ng.lineStrong colour.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNepGoSessionKt {
    /**
     * The opt-in is needed because BottomSheetDefaults is experimental in Material 3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val lambda_1: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle(color = Ng.lineStrong)
    }
}
