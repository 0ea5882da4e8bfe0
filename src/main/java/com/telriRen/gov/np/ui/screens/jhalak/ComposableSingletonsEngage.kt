/*
 * Holds one row-scoped composable that shows a green "OK" label, built once and reused.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEngage {

	val `lambda-1`: @Composable (RowScope.() -> Unit) = {
		Text("OK", color = Jx.green)
	}
}
