/*
 * Springs dragX back to 0 with damping ratio 0.7, which is below 1 and lets it overshoot slightly
 * before settling, at stiffness 500.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun messageRowDragReset(dragX: Animatable<Float, AnimationVector1D>) = dragX.animateTo(0f, spring(dampingRatio = 0.7f, stiffness = 500f))
