/*
 * Moves dragX to nx at once, with no animation, and cancels any animation already running.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun messageRowDragSnap(dragX: Animatable<Float, AnimationVector1D>, nx: Float) = dragX.snapTo(nx)
