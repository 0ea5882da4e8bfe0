/*
 * Pairs an emoji with a by string; equality compares both fields.
 */
package com.telriRen.gov.np.ui.screens

internal data class UiReaction(
    val emoji: String,
    val by: String
)
