package com.telriRen.gov.np.ui.screens.hub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens

// A plain-language note about what the card is doing.
private val lambda1: @Composable() (ColumnScope.() -> Unit) = {
    Text(text = nl("Where you are, your speed and how you're moving", "तपाईं कहाँ हुनुहुन्छ, गति र हिँडाइ", "आप कहाँ हैं, आपकी गति और आप कैसे चल रहे हैं"), color = Tokens.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    // A small note that the location stays on the device.
    Text(text = nl("Your location stays on this phone.", "तपाईंको स्थान यही फोनमा रहन्छ।", "आपका स्थान इसी फ़ोन पर रहता है।"), color = Tokens.text3, fontSize = 12.sp)
}
