/*
 * Click callback that writes its captured district d into the shared state, so readers of
 * districtDelegate recompose with it.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

internal class MarketDistrictSelect(private val d: String, private val districtDelegate: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        districtDelegate.value = d
    }
}
