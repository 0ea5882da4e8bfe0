/*
 * Holds two shared label blocks, Send and Cancel, whose RowScope receiver fits row-based slots
 * such as button content.
 */
package com.telriRen.gov.np.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsShareToChat {
    internal val `lambda-1`: @Composable() (RowScope.() -> Unit) = {
        Text("Send")
    }

    internal val `lambda-2`: @Composable() (RowScope.() -> Unit) = {
        Text("Cancel")
    }
}
