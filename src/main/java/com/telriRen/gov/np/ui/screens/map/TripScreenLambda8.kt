/*
 * Row-scoped cancel button content whose text matches TripScreenLambda2 and TripScreenLambda6 in
 * all three forms.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal val TripScreenLambda8: @Composable RowScope.() -> Unit = {
    Text(nl("Cancel", "रद्द गर्नुहोस्", "रद्द करें"))
}
