/*
 * Renders one district chip per list index, marking it selected when its entry equals the shared
 * district state; clicking it writes that entry into the state. The empty entry is selected when
 * the state is empty.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ItemsDefaultItemContent(
    private val items: List<String>,
    private val district: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val value = items[index]
        // An empty entry stands for no district filter
        val label = if (value.isEmpty()) "All districts" else value
        val isSelected = selectedDistrict(district) == value
        // Keyed on value, so a slot reused for another entry gets its own action.
        val onClick = remember(value) { ChipClickAction(value, district) }

        Chip(
            label = label,
            selected = isSelected,
            onClick = onClick,
        )
    }

    /**
     * component1 reads the current value, so a state change recomposes the chip.
     */
    private fun selectedDistrict(state: MutableState<String>): String = state.component1()

    // Makes this chip's district the selected one
    private class ChipClickAction(
        private val value: String,
        private val district: MutableState<String>,
    ) : () -> Unit {
        override fun invoke() = district.component2()
            .invoke(value)
    }
}
