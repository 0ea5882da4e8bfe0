/*
 * Shakes rot back and forth in shrinking swings and ends at rest at 0, with every keyframe time
 * and the total duration passed through d.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes

suspend fun bubbleBodyRotWobble(rot: Animatable<Float, AnimationVector1D>, d: (Int) -> Int) {
                                            rot.animateTo(0f, keyframes {
                                                durationMillis = d(900)
                                                -4f at d(120); 4f at d(240); -3f at d(360)
                                                3f at d(480); -1.5f at d(600); 0f at d(900)
                                            })
                                        }
