package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Vehicle-class chip row. Choosing `ev` also bumps the fuel chip to electric.
 */
@Suppress("LocalVariableName")
internal class ListCarFormClassChips(
    private val cls: MutableState<String>,
    private val fuel: MutableState<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // One chip is selected when its key equals cls. Picking another class after ev leaves fuel
        // as electric, because only ev writes fuel here.
        LIST_TYPES.forEach { (key, label) ->
            ChoiceChip(
                label = label,
                selected = cls.value == key,
                icon = NgIcons.forCarClass(key),
                onClick = {
                    cls.value = key
                    // EV class implies the electric fuel chip; leaving fuel free otherwise.
                    if (key == "ev") fuel.value = "electric"
                },
            )
        }
    }
}
