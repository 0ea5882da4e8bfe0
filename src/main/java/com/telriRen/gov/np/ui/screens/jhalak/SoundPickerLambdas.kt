/*
 * Holds nine composable lambda singletons, one per SoundPickerLambda object, so callers reuse the
 * same instance on every composition instead of building a new lambda. Each is built with
 * composableLambdaInstance from a fixed integer key and tracking turned off. Each is then cast to
 * the Function shape of the slot that receives it: a receiver scope if any, then the Composer,
 * then an Int of change flags.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object SoundPickerLambdas {
    /**
     * Only this entry takes a BoxScope receiver, so it can only be passed to a Box-style content
     * slot.
     */
    internal val lambda1 = composableLambdaInstance(
        720947641,
        false,
        SoundPickerLambda1
    ) as Function3<BoxScope, Composer, Int, Unit>
    /**
     * Two-argument shape with no receiver scope, for plain content slots.
     */
    internal val lambda2 = composableLambdaInstance(
        1019252816,
        false,
        SoundPickerLambda2
    ) as Function2<Composer, Int, Unit>
    /**
     * RowScope receiver, so it fits row content slots. Lambdas 6 to 9 share this shape.
     */
    internal val lambda3 = composableLambdaInstance(
        553578434,
        false,
        SoundPickerLambda3
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda4 = composableLambdaInstance(
        -306416034,
        false,
        SoundPickerLambda4
    ) as Function2<Composer, Int, Unit>
    internal val lambda5 = composableLambdaInstance(
        2037951109,
        false,
        SoundPickerLambda5
    ) as Function2<Composer, Int, Unit>
    internal val lambda6 = composableLambdaInstance(
        1698398200,
        false,
        SoundPickerLambda6
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda7 = composableLambdaInstance(
        1644557185,
        false,
        SoundPickerLambda7
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda8 = composableLambdaInstance(
        -738645647,
        false,
        SoundPickerLambda8
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda9 = composableLambdaInstance(
        -1650107928,
        false,
        SoundPickerLambda9
    ) as Function3<RowScope, Composer, Int, Unit>
}
