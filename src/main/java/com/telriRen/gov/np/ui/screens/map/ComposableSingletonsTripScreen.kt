/*
 * Keeps one shared instance of each trip screen slot lambda, and each field points at a
 * TripScreenLambdaN value in this package. Fields with a RowScope receiver hold button content.
 * lambda1 and lambda7 show the same text, and so do lambda2, lambda6 and lambda8.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTripScreen {
    val lambda1: @Composable RowScope.() -> Unit = TripScreenLambda1
    val lambda2: @Composable RowScope.() -> Unit = TripScreenLambda2
    /** No receiver: dialog title and text slots. */
    val lambda3: @Composable () -> Unit = TripScreenLambda3
    /**
     * Body text slot saying the route is removed from this phone.
     */
    val lambda4: @Composable () -> Unit = TripScreenLambda4
    val lambda5: @Composable RowScope.() -> Unit = TripScreenLambda5
    val lambda6: @Composable RowScope.() -> Unit = TripScreenLambda6
    val lambda7: @Composable RowScope.() -> Unit = TripScreenLambda7
    val lambda8: @Composable RowScope.() -> Unit = TripScreenLambda8
    val lambda9: @Composable () -> Unit = TripScreenLambda9
}
