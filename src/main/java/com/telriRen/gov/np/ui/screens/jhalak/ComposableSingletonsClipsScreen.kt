/*
 * Holds nineteen composable lambdas as fields of one object, so each is built once and the same
 * instance is reused wherever it is passed. Every body here is empty, so calling any of them emits
 * no UI.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsClipsScreen {

	val `lambda-1`: @Composable () -> Unit = {
	}

	val `lambda-2`: @Composable () -> Unit = {
	}

	/**
	 * The RowScope receiver lets this lambda fill slots that expect row content; lambda-16 and
	 * lambda-17 have the same shape.
	 */
	val `lambda-3`: @Composable (RowScope.() -> Unit) = {
	}

	val `lambda-4`: @Composable () -> Unit = {
	}

	val `lambda-5`: @Composable () -> Unit = {
	}

	val `lambda-6`: @Composable () -> Unit = {
	}

	val `lambda-7`: @Composable () -> Unit = {
	}

	val `lambda-8`: @Composable () -> Unit = {
	}

	val `lambda-9`: @Composable () -> Unit = {
	}

	val `lambda-10`: @Composable () -> Unit = {
	}

	val `lambda-11`: @Composable () -> Unit = {
	}

	val `lambda-12`: @Composable () -> Unit = {
	}

	val `lambda-13`: @Composable () -> Unit = {
	}

	val `lambda-14`: @Composable () -> Unit = {
	}

	val `lambda-15`: @Composable () -> Unit = {
	}

	val `lambda-16`: @Composable (RowScope.() -> Unit) = {
	}

	val `lambda-17`: @Composable (RowScope.() -> Unit) = {
	}

	val `lambda-18`: @Composable () -> Unit = {
	}

	val `lambda-19`: @Composable () -> Unit = {
	}
}
