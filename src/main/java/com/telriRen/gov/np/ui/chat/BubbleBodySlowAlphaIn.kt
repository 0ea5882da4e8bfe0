/*
 * Fades alphaA to fully opaque over d(1400) milliseconds with fast-out-slow-in easing, ten times
 * as long as the d(140) fade in bubbleBodyAlphaIn.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun bubbleBodySlowAlphaIn(alphaA: Animatable<Float, AnimationVector1D>, d: (Int) -> Int) {
                                                    // Slow fade in
                                                    alphaA.animateTo(1f, tween(d(1400), easing = FastOutSlowInEasing))
                                                }
