/*
 * Keeps the fixed icons and texts for a create screen as composable lambdas in one object, so each
 * is built once and the same instance is reused on every recomposition. None of them reads any
 * state. Only the close and flip icons carry a content description, and both are tinted white.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCreateScreen {

	val `lambda-1`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Close,
			contentDescription = "Close",
			tint = Color.White
		)
	}

	val `lambda-2`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Cameraswitch,
			contentDescription = "Flip camera",
			tint = Color.White
		)
	}

	/**
	 * With the RowScope receiver, the three children sit in a row: the icon, a 6 dp gap, then the
	 * label. The null contentDescription leaves "Add sound" as the only text that accessibility
	 * services read.
	 */
	val `lambda-3`: @Composable (RowScope.() -> Unit) = {
		Icon(
			imageVector = Icons.Filled.MusicNote,
			contentDescription = null,
			tint = Jx.green,
		)
		Spacer(Modifier.width(6.dp))
		Text("Add sound", color = Jx.ink)
	}

	val `lambda-4`: @Composable () -> Unit = {
		Text("Description")
	}

	val `lambda-5`: @Composable () -> Unit = {
		Text("Hashtags")
	}

	val `lambda-6`: @Composable () -> Unit = {
		Text("pokhara travel")
	}

	val `lambda-7`: @Composable () -> Unit = {
		Text("Up to 8. Letters, numbers, - and _.")
	}

	val `lambda-8`: @Composable (RowScope.() -> Unit) = {
		Text("Discard", color = Jx.ink)
	}
}
