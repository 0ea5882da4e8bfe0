package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SearchHintText(
    private val tabState: MutableState<SoundTab>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            "Search " + tabState.value.label.lowercase(),
            color = Jx.onDark2,
        )
    }
}
