/*
 * Plays one heart pulse, running heart linearly from just above zero to 1 over 650 milliseconds,
 * then snapping back to 0.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

suspend fun bubbleBodyHeartPulse(heart: Animatable<Float, AnimationVector1D>) {
                                                    heart.snapTo(0.01f)
                                                    // This duration is fixed and does not pass through a
                                                    // scaling function like the other bubble animations.
                                                    heart.animateTo(1f, tween(650, easing = LinearEasing))
                                                    // Ends at 0, so the next call starts from the same
                                                    // state.
                                                    heart.snapTo(0f)
                                                }
