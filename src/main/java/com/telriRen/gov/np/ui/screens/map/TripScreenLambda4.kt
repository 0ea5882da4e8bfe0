/*
 * Dialog body text telling the user the route leaves this phone, in three language forms.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal val TripScreenLambda4: @Composable () -> Unit = {
    Text(nl("The route is removed from this phone.", "बाटो यो फोनबाट हटाइन्छ।", "रास्ता इस फ़ोन से हटा दिया जाएगा।"))
}
