/*
 * Holds one lazy-list item lambda that passes "Live now" to SectionTitle, built once and reused.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsJhalakHome1 {

	val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
		SectionTitle("Live now")
	}
}
