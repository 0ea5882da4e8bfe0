package com.telriRen.gov.np.ui.screens.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each val holds one shared instance, so every caller reuses the same lambda object.
 */
internal object ComposableSingletonsTripScreen {
    /**
     * The integer is the key passed to composableLambdaInstance, and each entry here has its own
     * value. Function3 takes the RowScope receiver, then the Composer and an Int.
     */
    @JvmField
    val lambda1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1817542952,
        false,
        TripScreenLambda1,
    ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        341541142,
        false,
        TripScreenLambda2,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Function2, because TripScreenLambda3 has no receiver and so only takes the Composer and the
     * Int.
     */
    @JvmField
    val lambda3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1386698191,
        false,
        TripScreenLambda3,
    ) as Function2<Composer, Int, Unit>

    @JvmField
    val lambda4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -307156144,
        false,
        TripScreenLambda4,
    ) as Function2<Composer, Int, Unit>

    @JvmField
    val lambda5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1986387890,
        false,
        TripScreenLambda5,
    ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1170340660,
        false,
        TripScreenLambda6,
    ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1481475085,
        false,
        TripScreenLambda7,
    ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -911203279,
        false,
        TripScreenLambda8,
    ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        689597516,
        false,
        TripScreenLambda9,
    ) as Function2<Composer, Int, Unit>
}
