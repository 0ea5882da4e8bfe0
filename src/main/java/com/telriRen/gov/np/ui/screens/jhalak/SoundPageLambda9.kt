/*
 * Plain text asking for the user's name, organisation or contact, in default style.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SoundPageLambda9 {
    val reporterLabel =
        @Composable { Text("Your name / organisation / contact") }
}
