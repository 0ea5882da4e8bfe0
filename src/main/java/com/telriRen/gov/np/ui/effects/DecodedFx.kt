/*
 * Pairs message text with an optional bubble effect and screen effect.
 */
package com.telriRen.gov.np.ui.effects

data class DecodedFx(
    val text: String,
    val bubble: SendFx?,
    val screen: ScreenEffect?,
)
