package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableLongState

import kotlinx.coroutines.delay

/**
 * Zero means no typing indicator; otherwise wait out the remaining window, then clear it.
 */
private suspend fun resetPeerTyping(peerTypingUntil: MutableLongState) { val remaining = readPeerTypingUntil(peerTypingUntil) - System.currentTimeMillis(); if (readPeerTypingUntil(peerTypingUntil) > 0L) { if (remaining > 0L) delay(remaining); writePeerTypingUntil(peerTypingUntil, 0L) } }
