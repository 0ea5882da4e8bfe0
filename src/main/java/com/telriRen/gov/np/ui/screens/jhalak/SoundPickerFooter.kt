package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Library attribution banner; tapping it opens the copyright policy. */
private class SoundPickerFooter(private val uri: UriHandler) {
    /**
     * Takes the lazy item scope, so an instance matches the shape of item content that a lazy list
     * expects.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // clickable sits before padding in the modifier chain, so the padded area is also part of
        // the tap target, and fillMaxWidth makes the full row width tappable.
        Text(
            "Library sounds are Example Media originals or public-domain texts. Member sounds are shared by their creators. " +
                "Copyright policy: examplemedia.example/legal/copyright",
            color = Jx.onDark2,
            fontSize = 11.5.sp,
            lineHeight = 16.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { uri.openUri("https://examplemedia.example/legal/copyright") }
                .padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }
}
