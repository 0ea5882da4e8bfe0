/*
 * Holds a fixed set of captured values as a no-argument callback. Each call hands all of them to
 * rentScreenLambda, which does the actual work.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RentScreenExternalSyntheticLambda23(
    private val session: NepGoSession,
    private val action: GateAction,
    private val scope: CoroutineScope,
    private val firstState: MutableState<Any?>,
    private val secondState: MutableState<Any?>,
    private val text: String,
    private val here: Here,
    private val thirdState: MutableState<Any?>,
    private val intState: MutableIntState,
    private val fourthState: MutableState<Any?>,
    private val fifthState: MutableState<Any?>,
    private val sixthState: MutableState<Any?>,
    private val seventhState: MutableState<Any?>,
) : () -> Unit {
    /**
     * The argument order must match rentScreenLambda's parameters. Most states share the type
     * MutableState<Any?>, so a swap would still compile.
     */
    override fun invoke() = rentScreenLambda(
        session, action, scope, firstState, secondState, text, here, thirdState, intState, fourthState, fifthState,
        sixthState, seventhState,
    )
}
