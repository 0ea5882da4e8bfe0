/*
 * Stores its index i into pickFor when invoked, for use as a click handler.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.runtime.MutableState

internal class LabellerPickAction(
    private val i: Int, private val pickFor: MutableState<Int?>,
) : () -> Unit { override fun invoke() { pickFor.value = i } }
