/*
 * Returns dragX to 0 on a no-bounce spring of medium stiffness, with a gentler stop than the 0.7
 * damping in messageRowDragReset.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

suspend fun messageRowDragSettle(dragX: Animatable<Float, AnimationVector1D>) = dragX.animateTo(0f, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium))
