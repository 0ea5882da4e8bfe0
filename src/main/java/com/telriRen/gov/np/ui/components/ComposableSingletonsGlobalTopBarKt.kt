/*
 * Holds fixed composable bodies whose texts read as a sign-out confirmation: labels for a row, a
 * question, an explanation, a danger-coloured label with an exit icon, and two empty bodies that
 * take a Color. Every text is given to nl as English, Nepali and Hindi strings. Each value is
 * created once in the object, so every caller gets the same instance.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens

internal object ComposableSingletonsGlobalTopBarKt {
    // Renders nothing.
    internal val lambda_1: @Composable RowScope.(Color) -> Unit =
        {
        }

    /**
     * The sign-out label in the danger colour. No font size is set, so it follows the surrounding
     * text style.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit =
        {
            Text(
                text = nl("Sign out", "साइन आउट", "साइन आउट करें"),
                color = Tokens.danger,
            )
        }

    /**
     * The cancel label has no colour set, which keeps it distinct from the danger-coloured
     * sign-out choice.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit =
        {
            Text(
                text = nl("Cancel", "रद्द गर्नुहोस्", "रद्द करें"),
            )
        }

    /**
     * The question text. It has no receiver, unlike the row labels above.
     */
    internal val lambda_4: @Composable () -> Unit =
        {
            Text(
                text = nl("Sign out?", "साइन आउट गर्ने?", "साइन आउट करें?"),
            )
        }

    /**
     * Says the session is forgotten while the messaging keys stay on the phone. This is only
     * wording; nothing here signs out or touches keys.
     */
    internal val lambda_5: @Composable () -> Unit =
        {
            Text(
                text = nl(
                    "This phone forgets your session. Your secure messaging keys stay on this phone.",
                    "यो फोनले तपाईंको सत्र बिर्सन्छ। सुरक्षित सन्देशका कुञ्जीहरू यही फोनमा रहन्छन्।",
                    "यह फ़ोन आपका सत्र भूल जाएगा। सुरक्षित संदेश की कुंजियाँ इसी फ़ोन पर रहेंगी।",
                ),
            )
        }

    /**
     * The same sign-out wording as lambda_2, but fixed at 14 sp and without a row receiver.
     */
    internal val lambda_6: @Composable () -> Unit =
        {
            Text(
                text = nl("Sign out", "साइन आउट", "साइन आउट करें"),
                color = Tokens.danger,
                fontSize = 14.sp,
            )
        }

    /**
     * An 18 dp exit icon in the danger colour, matching lambda_6. The auto-mirrored version flips
     * in right-to-left layouts.
     */
    internal val lambda_7: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Tokens.danger,
            )
        }

    // Renders nothing.
    internal val lambda_8: @Composable RowScope.(Color) -> Unit =
        {
        }
}
