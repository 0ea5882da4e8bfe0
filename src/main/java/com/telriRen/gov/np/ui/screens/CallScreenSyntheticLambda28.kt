/*
 * Packs a label, a context and four Compose states into a no-argument callable; each call passes
 * them, in order, to launchAction and returns its result.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CallScreenSyntheticLambda28(
    private val label: String,
    private val context: Context,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>
) : () -> Any? {

    override fun invoke(): Any? =
        launchAction(label, context, state1, state2, state3, state4)
}
