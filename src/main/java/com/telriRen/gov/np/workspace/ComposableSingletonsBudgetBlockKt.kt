/*
 * Holds one composable lambda that shows a localized "Monthly limit" label, created once when the
 * object is first read.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal object ComposableSingletonsBudgetBlockKt {
    internal val lambda_1: @Composable () -> Unit = {
        Text(nl("Monthly limit", "मासिक सीमा"))
    }
}
