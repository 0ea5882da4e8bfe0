/*
 * Keeps fixed composable content blocks as object fields: five show a single text label and one
 * adds a vertical gap, so each block is created once and shared by every composition that uses it.
 */
package com.telriRen.gov.np.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsBrowserActivity {
    internal val `lambda-1`: @Composable() (RowScope.() -> Unit) = {
        Text("Open")
    }

    internal val `lambda-2`: @Composable() (RowScope.() -> Unit) = {
        Text("Cancel")
    }

    internal val `lambda-3`: @Composable() (() -> Unit) = {
        Text("Leave DigiNepal?")
    }

    internal val `lambda-4`: @Composable() (RowScope.() -> Unit) = {
        Text("Download")
    }

    internal val `lambda-5`: @Composable() (RowScope.() -> Unit) = {
        Text("Go back")
    }

    /**
     * The LazyItemScope receiver limits this block to lazy list item slots, where it adds 40 dp of
     * empty space.
     */
    internal val `lambda-6`: @Composable() LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(40.dp))
    }
}
