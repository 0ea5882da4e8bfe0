/*
 * Waits until the stored typing deadline passes, then resets it to 0; a deadline of 0 or less is
 * left as is.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableLongState

import kotlinx.coroutines.delay

internal suspend fun resetPeerTyping(peerTypingUntil: MutableLongState) { val remaining = peerTypingUntil.longValue - System.currentTimeMillis(); if (peerTypingUntil.longValue > 0L) { if (remaining > 0L) delay(remaining); peerTypingUntil.longValue = 0L } }
