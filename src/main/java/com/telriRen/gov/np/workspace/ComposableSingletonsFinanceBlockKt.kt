/*
 * Holds four composable lambdas, created once and reused: a fixed "0" text, a Cancel label, a
 * delete-confirmation question and a Note label.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal object ComposableSingletonsFinanceBlockKt {
    /**
     * The "0" is a plain literal that does not go through nl, so it reads the same in every
     * language.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Text("0")
    }

    /**
     * Its RowScope receiver lets it be passed only where a row-scoped content slot is expected.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(nl("Cancel", "रद्द"))
    }

    internal val lambda_3: @Composable () -> Unit = {
        Text(nl("Delete this entry?", "यो प्रविष्टि मेटाउने?"))
    }

    internal val lambda_4: @Composable () -> Unit = {
        Text(nl("Note", "टिप्पणी"))
    }
}
