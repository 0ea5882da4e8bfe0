/*
 * Suspends while alphaA fades to fully opaque over d(140) milliseconds, returning when the tween
 * ends.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun bubbleBodyAlphaIn(alphaA: Animatable<Float, AnimationVector1D>, d: (Int) -> Int) = alphaA.animateTo(1f, tween(d(140)))
